package com.telmerex.storage.management;

import com.telmerex.broker.StorageException;

import java.util.Collection;

/**
 * A registry of objects of one type, by storage id or key.
 */
public interface StorageRegistry<T> {

    void put(String storageId, T object) throws StorageException;

    boolean contains(String storageId) throws StorageException;

    T get(String storageId) throws StorageException;

    Collection<T> values() throws StorageException;
}
