/*
 * Estimates the bytes an object graph takes by charging a 16-byte header per object and 8 bytes
 * per slot, then walking everything reachable. The public sizeof starts each walk with an identity
 * set that the private overload passes through the recursion, so an object reached twice, or
 * through a cycle, is counted once. Strings, arrays, collections and maps get their own rules;
 * other objects are walked field by field through reflection.
 */
package com.telmerex.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Estimates the memory that objects take, for the object cache.
 */
public final class ObjectSize {

    private static final int OBJECT_HEADER = 16;

    private static final int REFERENCE = 8;

    private ObjectSize() {
    }

    public static int sizeofString(String value) {
        // Example: "abc" gives 16 + 24 + 2 * 3 = 46, and null gives 0.
        return value == null ? 0 : OBJECT_HEADER + 24 + 2 * value.length();
    }

    /**
     * Estimates the size of the object and of all it refers to, walking its fields.
     */
    public static int sizeof(Object object) {
        return sizeof(object, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static int sizeof(Object object, Set<Object> counted) {
        // Repeats are found by identity, not equals, so two equal but distinct objects are both
        // counted.
        if (object == null || !counted.add(object)) {
            return 0;
        }
        if (object instanceof String) {
            return sizeofString((String) object);
        }
        Class<?> type = object.getClass();
        if (type.isArray()) {
            int size = OBJECT_HEADER;
            for (int i = 0; i < Array.getLength(object); i++) {
                // Every element costs 8 bytes whether primitive or not, and only object elements
                // are walked further; e.g. an int[3] gives 16 + 3 * 8 = 40.
                size += type.getComponentType().isPrimitive() ? REFERENCE : REFERENCE + sizeof(Array.get(object, i), counted);
            }
            return size;
        }
        if (object instanceof Collection) {
            // The collection is sized as a header plus a fresh array of its elements, so its own
            // internal fields are not walked.
            return OBJECT_HEADER + sizeof(((Collection<?>) object).toArray(), counted);
        }
        if (object instanceof Map) {
            return OBJECT_HEADER + sizeof(((Map<?, ?>) object).keySet().toArray(), counted)
                    + sizeof(((Map<?, ?>) object).values().toArray(), counted);
        }
        int size = OBJECT_HEADER;
        // Fields declared by classes whose names start with java. are not walked, which also ends
        // the climb before Object.
        for (Class<?> current = type; current != null && !current.getName().startsWith("java."); current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // Each instance field is charged 8 bytes, and only reference fields are followed.
                size += REFERENCE;
                if (!field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    try {
                        size += sizeof(field.get(object), counted);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Field " + field + " cannot be read", e);
                    }
                }
            }
        }
        return size;
    }
}
