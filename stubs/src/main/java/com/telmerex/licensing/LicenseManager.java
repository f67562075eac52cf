/*
 * Stand-in for the Telmerex licensing library, which is not part of this program. It reads no licence
 * and always refuses: no product is ever enabled.
 */
package com.telmerex.licensing;

import com.telmerex.configuration.Configuration;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseManager.class);

    public LicenseManager(URL licenseURL, boolean limitedMode, Configuration licenseConfiguration, String productName) {
        LOG.warn("No licence for {} can be verified ({}): the product is not enabled", productName, licenseURL);
    }

    public boolean isEnabled(String productName, boolean limitedMode) {
        return false;
    }
}
