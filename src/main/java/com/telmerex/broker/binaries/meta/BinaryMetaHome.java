/*
 * Declares lookups of binary metadata by item URI, by publication, by publication and variant id,
 * and by URL path with or without a publication id. Single lookups return one BinaryMeta and the
 * others return collections. Besides create, update and remove there is a separate store
 * operation, and each call may throw StorageException.
 */
package com.telmerex.broker.binaries.meta;

import com.telmerex.broker.StorageException;
import com.telmerex.meta.BinaryMeta;
import com.telmerex.util.TCDURI;

import java.util.Collection;

/**
 * Legacy home of binary metadata, one per binary variant.
 */
@Deprecated
public interface BinaryMetaHome {

    BinaryMeta findByPrimaryKey(TCDURI uri) throws StorageException;

    Collection<BinaryMeta> findVariantsByPrimaryKey(TCDURI uri) throws StorageException;

    Collection<BinaryMeta> findAll(int publicationId) throws StorageException;

    Collection<BinaryMeta> findAllVariants(int publicationId, String variantId) throws StorageException;

    Collection<BinaryMeta> findByURL(String urlPath) throws StorageException;

    BinaryMeta findByURL(int publicationId, String urlPath) throws StorageException;

    void remove(TCDURI uri) throws StorageException;

    void create(BinaryMeta binaryMeta) throws StorageException;

    void update(BinaryMeta binaryMeta) throws StorageException;

    void store(BinaryMeta binaryMeta) throws StorageException;
}
