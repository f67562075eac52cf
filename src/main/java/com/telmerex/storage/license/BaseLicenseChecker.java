/*
 * Finds the license file after construction, builds a LicenseManager from it and reports whether
 * the product is enabled; subclasses supply the manifest URL, both product names and the
 * configuration. The file name is the configured License Location attribute or the default name.
 * It is looked up through this class's loader, then system resources, then as a file path. Startup
 * also logs the version and every system property. isProductEnabled depends on
 * locateAndLoadLicenseFile having assigned the license manager.
 */
package com.telmerex.storage.license;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.licensing.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseLicenseChecker implements LicenseChecker {

	private final static Logger LOG = LoggerFactory.getLogger(BaseLicenseChecker.class);

	/**
	 * Manifest keys read by getVersion for the release and build parts of the version string.
	 */
	protected static final String VERSION_RELEASE = "TCD-release-version";

	protected static final String VERSION_RELEASE_BUILD = "TCD-build-version";

	protected static final String DEFAULT_LICENSE_FILE = "cd_licenses.xml";

	protected static final String CONFIG_LICENSE = "License";

	private URL licenseURL;

	private LicenseManager licenseManager;

	/**
	 * Passed both to the LicenseManager constructor and to each isEnabled call.
	 */
	private boolean limitedMode;

	protected BaseLicenseChecker(final boolean limitedMode) {
		this.limitedMode = limitedMode;
	}

	@PostConstruct
	public void locateAndLoadLicenseFile() throws ConfigurationException {
		logInfo();

		String licenseFileName = DEFAULT_LICENSE_FILE;
		Configuration configuration = getConfiguration();
		try {
			if (configuration != null) {
				final Configuration licenseConfig = configuration.getChild(CONFIG_LICENSE);
				if (licenseConfig != null && licenseConfig.hasAttribute("Location")) {
					licenseFileName = licenseConfig.getAttribute("Location");
				}
			}
		} catch (ConfigurationException e) {
			// A configuration that cannot be read falls back to the default file name instead of
			// failing.
			licenseFileName = DEFAULT_LICENSE_FILE;
		}

		licenseURL = getClass().getClassLoader().getResource(licenseFileName);

		if (licenseURL == null) {
			licenseURL = ClassLoader.getSystemResource(licenseFileName);
		}

		if (licenseURL == null) {
			// A relative name resolves against the working directory. A missing file only logs a
			// warning; a URL is still built and passed on.
			File licenseFile = new File(licenseFileName);
			if (!licenseFile.exists()) {
				LOG.warn("Attempt to use license file " + licenseFileName
						+ " failed, file does not exist. A LicenseException will be thrown.");
			}
			licenseURL = getURL(licenseFile);
		}

		// This second getChild call is outside the try, so a ConfigurationException here
		// propagates out of the method, unlike the first lookup.
		licenseManager = new LicenseManager(licenseURL, limitedMode,
				configuration != null ? configuration.getChild(CONFIG_LICENSE) : null,
				getLicenseProductName());

	}

	private void logInfo() {
		LOG.info("********************************************************************************");
		LOG.info("");
		LOG.info(getVersion());
		LOG.info("");
		LOG.info("********************************************************************************");
		LOG.info("");
		LOG.info("System properties:");
		for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
			LOG.info(entry.getKey() + " = " + entry.getValue());
		}
		LOG.info("");
		LOG.info("********************************************************************************");
		LOG.info("");
	}

	/**
	 * Returns a URL for the specified license file
	 *
	 * @param licenseFile
	 *            a file containing a Telmerex license
	 * @return a new URL for the license file or if failed else null
	 */
	private URL getURL(final File licenseFile) {
		URL result = null;
		if (licenseFile != null) {
			try {
				// If the URL cannot be formed, the error is logged and null is returned.
				result = licenseFile.toURI().toURL();
			} catch (MalformedURLException e) {
				LOG.error("Could not set location of license file as URL: " + licenseFile.getAbsolutePath(), e);
			}
		}
		return result;
	}

	/**
	 * Returns a version string based on packager's manifest
	 *
	 * @return a version information
	 */
	@Override
	public String getVersion() {
		StringBuilder version = new StringBuilder(getProductName());

		URL manifestURL = getManifestURL();

		if (manifestURL == null) {
			LOG.error("Could not read version information from null manifest");
		} else {
			try {
				Properties manifest = new Properties();
				// The manifest is parsed as a Properties file, which accepts "key: value" lines.
				manifest.load(manifestURL.openStream());
				String versionString = (String) manifest.get(VERSION_RELEASE);
				String buildVersion = (String) manifest.get(VERSION_RELEASE_BUILD);
				// The build part is appended even when it is absent, giving "(null)". With release
				// "r" and build "b", the result is "Name r (b)".
				if (versionString != null) {
					version.append(" ");
					version.append(versionString);
					version.append(" (");
					version.append(buildVersion);
					version.append(")");
				}
			} catch (IOException e) {
				LOG.error("Could not read version information from manifest " + manifestURL);
			}
		}
		return version.toString();
	}

	/**
	 * Checks if the license allows running the product.
	 *
	 * @return true if the product is enabled by the license
	 */
	@Override
	public boolean isProductEnabled() {
		// Checks the license product name, not the display name used in getVersion, together with
		// the mode given at construction.
		return licenseManager.isEnabled(getLicenseProductName(), limitedMode);
	}

	abstract URL getManifestURL();

	abstract String getProductName();

	abstract String getLicenseProductName();

	abstract Configuration getConfiguration() throws ConfigurationException;
}
