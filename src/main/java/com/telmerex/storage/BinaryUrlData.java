/*
 * Extends UrlData with the variant that a binary URL refers to.
 */
package com.telmerex.storage;

public interface BinaryUrlData extends UrlData
{
    String getVariant();
}
