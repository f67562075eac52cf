package com.telmerex.cache;

import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Makes cache keys from the values that identify a cached object.
 */
public final class KeyGenerator {

    private KeyGenerator() {
    }

    public static Serializable createKey(Object... parts) {
        return Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining(":"));
    }
}
