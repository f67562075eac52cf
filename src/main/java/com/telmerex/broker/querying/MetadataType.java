package com.telmerex.broker.querying;

/**
 * The data type of a custom metadata value.
 */
public enum MetadataType {
    /** A text value. */
    STRING,
    /** A date value. */
    DATE,
    /** A floating point number. */
    FLOAT
}
