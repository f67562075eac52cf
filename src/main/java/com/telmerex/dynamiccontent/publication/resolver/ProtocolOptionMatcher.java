package com.telmerex.dynamiccontent.publication.resolver;

import com.telmerex.dynamiccontent.publication.PublicationMapping;
import com.telmerex.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static mapping Option matcher for the protocol. Check if the url starts with the protocol of the static mapping.
 */
public class ProtocolOptionMatcher implements OptionMatcher {

    /**
     * Log instance
     */
    private static final Logger LOG = LoggerFactory.getLogger(ProtocolOptionMatcher.class);

    /**
     * {@inheritDoc}
     */
    @Override public int match(PublicationMapping publicationStaticMapping, String fullURL) {
        // A null or empty mapped protocol never matches and gives weight 0.
        int weight = 0;
        String protocol = "";
        if (publicationStaticMapping.getProtocol() != null) {
            protocol = publicationStaticMapping.getProtocol();
        }
        if (StringUtils.isNotEmpty(protocol) && startsWithProtocol(fullURL, protocol)) {
            weight = OptionMatcherType.PROTOCOL.toInt();
            LOG.debug("Mapped Protocol match with the url. Protocol is [" + protocol + "].");
        }
        else {
            LOG.debug("The Protocols DOES NOT match. Mapped protocol is [" + protocol + "].");
        }
        LOG.debug("The calculated weight is [{}].", weight);
        return weight;
    }

    /**
     * Checks that the url starts with the whole protocol, not just a prefix of a longer scheme.
     */
    private static boolean startsWithProtocol(String url, String protocol) {
        if (!url.startsWith(protocol)) {
            return false;
        }
        if (url.length() == protocol.length()) {
            return true;
        }
        char last = protocol.charAt(protocol.length() - 1);
        return !Character.isLetterOrDigit(last) || url.charAt(protocol.length()) == ':';
    }
}
