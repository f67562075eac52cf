package com.telmerex.dynamiccontent.publication.resolver;

import com.telmerex.dynamiccontent.publication.PublicationMapping;

import java.util.regex.Pattern;

/**
 * Detailed matched designed when the weight of the match can vary depending of the options specified in the static
 * mapping.
 */
public interface OptionMatcher {

    /**
     * URL regex pattern with a list of groups, each one matching a portion of the url:
     * 1: Complete url (For example: https://www.google.com:8888/segment/continue?param=id)
     * 2: protocol (For example: https://)
     * 3: domain (For example: www.google.com)
     * 4: port (For example: :8888)
     * 5: path, including any query (For example: /segment/continue?param=id)
     */
    Pattern URL_PATTERN = Pattern.compile("((https?://)?([-\\w]+\\.?[-\\w\\.]+)(:\\d+)?(/([-\\w\\d:\\s+#@%/;$()~_?\\+-=\\\\\\.&]*(\\?\\S+)?)?)*)");

    /**
     * Calculate the weight of the static mapping and the url.
     *
     * @param publicationStaticMapping The publication mapping to compare with.
     * @param fullURL the complete url to match the publication mapping with.
     * @return An integer with the weight of this publication mapping.
     */
    int match(PublicationMapping publicationStaticMapping, String fullURL);

}
