/*
 * Scores a publication mapping by comparing its configured domain with the host that the shared
 * URL pattern captures from the URL, yielding the domain weight on a match and zero otherwise. A
 * missing mapped domain, or a URL the pattern rejects, leaves that side empty, and an empty side
 * never matches.
 */
package com.telmerex.dynamiccontent.publication.resolver;

import com.telmerex.dynamiccontent.publication.PublicationMapping;
import com.telmerex.util.StringUtils;

import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static mapping Option matcher for the domain. Check if the domain of the url matches with the static mapping.
 */
public class DomainOptionMatcher implements OptionMatcher {

    /**
     * Log instance
     */
    private static final Logger LOG = LoggerFactory.getLogger(DomainOptionMatcher.class);

    /**
     * {@inheritDoc}
     */
    @Override public int match(PublicationMapping publicationStaticMapping, String fullURL) {
        int weight = 0;
        String domain = "";
        String extractedDomain = "";

        Matcher matcher = URL_PATTERN.matcher(fullURL);
        if (matcher.matches()) {
            extractedDomain = matcher.group(3);
            LOG.debug("The Domain extracted from the url is: [" + extractedDomain + "]");
        }
        if (publicationStaticMapping.getDomain() != null) {
            domain = publicationStaticMapping.getDomain();
        }
        LOG.debug("The mapped Domain is: [" + domain + "]");

        // Only the mapped domain is lowercased, so mapping "Example.com" against host
        // "example.com" scores 10000, while an upper-case host in the URL scores 0.
        if (StringUtils.isNotEmpty(domain) && StringUtils.isNotEmpty(extractedDomain) && domain.toLowerCase().equals(extractedDomain)) {
            weight = OptionMatcherType.DOMAIN.toInt();
            LOG.debug("Mapped Domain match with the url. Mapped Domain is [" + domain + "] and extracted Domain is [" + extractedDomain + "].");
        }
        else {
            LOG.debug("Mapped Domain DOES NOT match with the url. Mapped Domain is [" + domain + "] and extracted Domain is [" + extractedDomain + "].");
        }
        LOG.debug("The calculated weight is [{}].", weight);
        return weight;
    }
}
