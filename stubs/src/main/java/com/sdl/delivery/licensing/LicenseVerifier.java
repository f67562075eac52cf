/* Stand-in for the SDL delivery licensing library: a verifier that never grants a license. */
package com.sdl.delivery.licensing;

import com.sdl.delivery.configuration.ConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License verifier stand-in. It checks no license: {@link #isProductEnabled()} always returns false.
 */
public final class LicenseVerifier {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseVerifier.class);

    /**
     * Accepts the license settings and ignores them; the shutdown action is never run.
     */
    public void configure(String licenseFile, String productName, String licenseProductName,
                          String buildVersionProperty, Runnable onLicenseFailure) throws ConfigurationException {
        LOG.warn("No licensing library available: '{}' is not enabled (license file '{}' not checked)",
                productName, licenseFile);
    }

    /**
     * @return always false
     */
    public boolean isProductEnabled() {
        return false;
    }
}
