/*
 * Declares the storage operations on binary content, addressed by publication id and binary id,
 * with overloads that add a variant id. Create and remove also take a relative path, and update
 * takes both the old and the new one. Every operation may fail with StorageException.
 */
package com.telmerex.broker.binaries;

import com.telmerex.broker.StorageException;
import com.telmerex.data.BinaryData;

import java.util.Collection;

/**
 * Legacy home of binary content.
 */
@Deprecated
public interface BinaryHome {

    void create(BinaryData binary, String relativePath) throws StorageException;

    void update(BinaryData binary, String originalRelativePath, String newRelativePath) throws StorageException;

    Collection<BinaryData> findAll(int publicationId) throws StorageException;

    BinaryData findByPrimaryKey(int publicationId, int binaryId) throws StorageException;

    BinaryData findByPrimaryKey(int publicationId, int binaryId, String variantId) throws StorageException;

    void remove(int publicationId, int binaryId, String relativePath) throws StorageException;

    void remove(int publicationId, int binaryId, String variantId, String relativePath) throws StorageException;
}
