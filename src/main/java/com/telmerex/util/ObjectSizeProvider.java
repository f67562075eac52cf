package com.telmerex.util;

/**
 * Implemented by objects that know their own size in memory.
 */
public interface ObjectSizeProvider {

    /**
     * @return the size of the object in bytes, estimated
     */
    int getObjectSize();
}
