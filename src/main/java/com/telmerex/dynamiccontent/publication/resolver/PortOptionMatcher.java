/*
 * Scores a publication mapping by comparing its configured port with the port that the shared URL
 * pattern captures from the URL. Any of four cases earns the port weight, and anything else scores
 * zero. The four cases are: both sides empty, equal explicit ports, mapped "80" with no port in
 * the URL, or mapped "443" with no port and a URL beginning with "https" in any case.
 */
package com.telmerex.dynamiccontent.publication.resolver;

import com.telmerex.dynamiccontent.publication.PublicationMapping;
import com.telmerex.util.StringUtils;

import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static mapping Option matcher for the port. Check if the port of the url matches with the static mapping.
 */
public class PortOptionMatcher implements OptionMatcher {

    /**
     * Log instance
     */
    private static final Logger LOG = LoggerFactory.getLogger(PortOptionMatcher.class);

    /**
     * Constant reprensent the default port
     */
    private static final String DEFAULT_PORT = "80";

    /**
     * Constant reprensent the default https port
     */
    private static final String DEFAULT_HTTPS_PORT = "443";

    /**
     * Constant reprensent the https protocol
     */
    private static final String HTTPS_PROTOCOL = "https";

    /**
     * {@inheritDoc}
     */
    @Override public int match(PublicationMapping publicationStaticMapping, String fullURL) {
        int weight = 0;
        String extractedPort = "";

        Matcher matcher = URL_PATTERN.matcher(fullURL);
        if (matcher.matches()) {
            // Group 4 keeps its leading colon, for example ":8080", and it is null when the URL
            // has no port, hence the reset to empty.
            extractedPort = matcher.group(4);
            if (extractedPort == null) {
                extractedPort = "";
            }
            LOG.debug("The Port extracted from the url is: [" + extractedPort + "]");
        }
        String port = "";
        if (publicationStaticMapping.getPort() != null) {
            port = publicationStaticMapping.getPort();
        }
        LOG.debug("The mapped Port is: [" + port + "]");

        // A mapping without a port matches only URLs without one, so a URL with ":8080" scores 0
        // against it.
        if (StringUtils.isEmpty(port) && StringUtils.isEmpty(extractedPort)) {
            weight = OptionMatcherType.PORT.toInt();
            LOG.debug("The Ports match without port.");
        }
        else if (StringUtils.isNotEmpty(port) && extractedPort.equals(":" + port)) {
            weight = OptionMatcherType.PORT.toInt();
            LOG.debug("Mapped Port match with the url. Mapped Port is [" + port + "] and extracted Port is [" + extractedPort + "].");
        }
        else if (DEFAULT_PORT.equals(port) && StringUtils.isEmpty(extractedPort)) {
            weight = OptionMatcherType.PORT.toInt();
            LOG.debug("Mapped default port " + DEFAULT_PORT + " match with the url. Mapped Port is [" + port + "] and extracted Port is [" + extractedPort + "].");
        }
        else if (DEFAULT_HTTPS_PORT.equals(port) && StringUtils.isEmpty(extractedPort) && fullURL.toLowerCase().startsWith(HTTPS_PROTOCOL)) {
            weight = OptionMatcherType.PORT.toInt();
            LOG.debug("Mapped default port " + DEFAULT_HTTPS_PORT + " match with the url. Mapped Port is [" + port + "] and extracted Port is [" + extractedPort + "].");
        }
        else {
            LOG.debug("The Ports DOES NOT match. Mapped port is [" + port + "] and extracted port is [" + extractedPort + "].");
        }
        LOG.debug("The calculated weight is [{}].", weight);
        return weight;
    }
}
