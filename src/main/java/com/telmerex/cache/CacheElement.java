package com.telmerex.cache;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An entry of a cache region: its value, unless it is a placeholder, and the entries that depend on it.
 */
public class CacheElement {

    private volatile Object value;

    private volatile boolean placeHolder = true;

    private final Set<Dependant> dependants = ConcurrentHashMap.newKeySet();

    public Object getValue() {
        return value;
    }

    void setValue(Object value) {
        this.value = value;
        this.placeHolder = false;
    }

    /**
     * @return true when the entry holds no value, only dependants
     */
    public boolean isPlaceHolder() {
        return placeHolder;
    }

    void addDependant(String region, Serializable key) {
        dependants.add(new Dependant(region, key));
    }

    Set<Dependant> getDependants() {
        return dependants;
    }

    /**
     * An entry of some region that depends on this one.
     */
    static final class Dependant {

        final String region;

        final Serializable key;

        Dependant(String region, Serializable key) {
            this.region = region;
            this.key = key;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Dependant && region.equals(((Dependant) other).region) && key.equals(((Dependant) other).key);
        }

        @Override
        public int hashCode() {
            return region.hashCode() * 31 + key.hashCode();
        }
    }
}
