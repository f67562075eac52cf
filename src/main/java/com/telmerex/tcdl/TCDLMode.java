package com.telmerex.tcdl;

/**
 * How TCDL tags are processed: rendered at request time, or transformed when the content is deployed.
 */
public enum TCDLMode {
    RENDER,
    TRANSFORMATION
}
