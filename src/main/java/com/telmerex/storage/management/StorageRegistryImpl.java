package com.telmerex.storage.management;

import com.telmerex.broker.StorageException;
import com.telmerex.util.StringUtils;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is a {@link StorageRegistry} implementation.
 * It has just an internal {@link ConcurrentHashMap} backed implementation that can be used as a generic registry.
 */
public class StorageRegistryImpl<T> implements StorageRegistry<T> {

    /**
     * This variable is {@link ConcurrentHashMap} backed.
     * It can be used to map storage ids to objects.
     */
    private final ConcurrentHashMap<String, T> mappedDaoFactories = new ConcurrentHashMap<>();

    /**
     * This method can be used to add a factory into the registry.
     * @param storageId the storage id
     * @param daoFactory the factory to add
     * @throws StorageException whenever this registry has an issue, we can throw a storage exception at this point.
     */
    @Override
    public void put(String storageId, T daoFactory) throws StorageException {
        // ConcurrentHashMap rejects null keys and values with a NullPointerException. A later put
        // for the same id replaces the earlier entry.
        mappedDaoFactories.put(storageId, daoFactory);
    }

    /**
     * This method checks if the registry contains the storageId.
     * @param storageId the storage id
     * @return true when this registry contains the storage id, false otherwise
     * @throws StorageException whenever this registry has an issue, we can throw a storage exception at this point.
     */
    @Override
    public boolean contains(String storageId) throws StorageException {
        // The empty check runs first, so an empty id always reports false, and a null id never
        // reaches containsKey.
        return StringUtils.isNotEmpty(storageId) && mappedDaoFactories.containsKey(storageId);
    }

    /**
     * This method returns the object matching the provided storageId or null.
     * @param storageId the storage id
     * @return matching object or null
     * @throws StorageException whenever this registry has an issue, we can throw a storage exception at this point.
     */
    @Override
    public T get(String storageId) throws StorageException {
        // Unlike contains, there is no guard here, so a null id throws a NullPointerException.
        return mappedDaoFactories.get(storageId);
    }


    /**
     * This method returns a collection view of all objects that are part of this registry.
     * @return all objects
     * @throws StorageException whenever this registry has an issue, we can throw a storage exception at this point.
     */
    @Override
    public Collection<T> values() throws StorageException {
        // This is a live view of the map. Iterating it while entries change never throws a
        // ConcurrentModificationException.
        return mappedDaoFactories.values();
    }

}
