package com.telmerex.storage.license;

/**
 * Tells whether the licence enables the product.
 */
public interface LicenseChecker {

    boolean isProductEnabled();

    String getVersion();
}
