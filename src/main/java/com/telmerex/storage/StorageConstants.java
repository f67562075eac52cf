package com.telmerex.storage;

/**
 * Constants specific to this package.
 *
 */
public interface StorageConstants {
    // <p> Cached dao factory Registry.
    String CACHED_DAO_REGISTRY = "CACHED_REGISTRY";
    // <p> Simple dao factory Registry.
    String DAO_FACTORY_REGISTRY = "DAO_FACTORY_REGISTRY";
}
