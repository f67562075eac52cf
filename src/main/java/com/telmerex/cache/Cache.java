package com.telmerex.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A region of the object cache. An entry may depend on entries of other regions: removing an entry removes
 * the entries that depend on it. An entry that is only known as the target of a dependency is a placeholder.
 * A whole region may depend on another: it is flushed whenever an entry of the other is removed.
 */
public class Cache {

    private final String region;

    private final CacheFactory cacheFactory;

    private final Map<Serializable, CacheElement> elements = new ConcurrentHashMap<>();

    private final Set<String> dependantRegions = ConcurrentHashMap.newKeySet();

    Cache(String region, CacheFactory cacheFactory) {
        this.region = region;
        this.cacheFactory = cacheFactory;
    }

    /**
     * @return the value cached under the key, or null when there is none
     */
    public Object get(Serializable key) {
        CacheElement element = elements.get(key);
        return element == null || element.isPlaceHolder() ? null : element.getValue();
    }

    /**
     * @return the element under the key, which may be a placeholder, or null
     */
    public CacheElement getCacheElement(Serializable key) {
        return elements.get(key);
    }

    /**
     * Caches the value, null included, under the key; entries depending on the key stay.
     */
    public void put(Serializable key, Object value) {
        elements.computeIfAbsent(key, k -> new CacheElement()).setValue(value);
    }

    /**
     * Removes the entry and, in turn, every entry depending on it.
     */
    public void remove(Serializable key) {
        CacheElement element = elements.remove(key);
        if (element != null) {
            for (CacheElement.Dependant dependant : element.getDependants()) {
                cacheFactory.getCache(dependant.region).remove(dependant.key);
            }
        }
        for (String dependantRegion : dependantRegions) {
            cacheFactory.getCache(dependantRegion).flush();
        }
    }

    /**
     * Removes every entry of the region, with the entries depending on them.
     */
    public void flush() {
        for (Serializable key : new ArrayList<>(elements.keySet())) {
            remove(key);
        }
        for (String dependantRegion : dependantRegions) {
            cacheFactory.getCache(dependantRegion).flush();
        }
    }

    /**
     * Makes the entry under the key depend on the entry under the other key in the other region, which is
     * made a placeholder when it is not cached.
     */
    public void addDependency(Serializable key, String dependencyRegion, Serializable dependencyKey) {
        cacheFactory.getCache(dependencyRegion).elements.computeIfAbsent(dependencyKey, k -> new CacheElement())
                .addDependant(region, key);
    }

    /**
     * Makes this whole region depend on the other region.
     */
    public void addDependency(String dependencyRegion) {
        cacheFactory.getCache(dependencyRegion).dependantRegions.add(region);
    }
}
