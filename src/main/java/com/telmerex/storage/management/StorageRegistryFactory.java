package com.telmerex.storage.management;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * This class can be used to retrieve a registry object.
 * Please note that if you use a registry from here, all objects inside this registry are of the same type!
 */
@Component
public class StorageRegistryFactory {

    private final ConcurrentHashMap<String, StorageRegistry<?>> storageRegistryConcurrentHashMap = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> StorageRegistry<T> getRegistry(String name) {
        // putIfAbsent makes every caller, even concurrent ones, get the same registry for a name.
        // The new instance is discarded when the name already exists.
        storageRegistryConcurrentHashMap.putIfAbsent(name, new StorageRegistryImpl<T>());
        // The cast is unchecked, so all callers must use the same element type for a given name.
        return (StorageRegistry<T>) storageRegistryConcurrentHashMap.get(name);
    }

}
