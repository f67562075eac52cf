package com.telmerex.dynamiccontent.publication.resolver;

import com.telmerex.dynamiccontent.publication.PublicationMapping;
import com.telmerex.util.StringUtils;

import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static mapping Option matcher for the path. Check if the path of the url matches with the static mapping.
 */
public class PathOptionMatcher implements OptionMatcher {

    /**
     * Log instance
     */
    private static final Logger LOG = LoggerFactory.getLogger(PathOptionMatcher.class);

    /**
     * {@inheritDoc}
     */
    @Override public int match(PublicationMapping publicationStaticMapping, String fullURL) {
        int weight = 0;
        String mappedPath = "";
        String extractedPath = "";

        Matcher matcher = URL_PATTERN.matcher(fullURL);
        if (matcher.matches()) {
            // A URL with no path gives a null group and is treated as the root path.
            extractedPath = matcher.group(5);
            if (extractedPath == null) {
                extractedPath = "/";
            }
            LOG.debug("The Path extracted from the url is: [" + extractedPath + "]");
        }
        // An unset or empty mapped path means the root.
        if (publicationStaticMapping.getPath() != null && !StringUtils.isEmpty(publicationStaticMapping.getPath())) {
            mappedPath = publicationStaticMapping.getPath();
        }
        else {
            mappedPath = "/";
        }
        LOG.debug("The mapped Path is: [" + mappedPath + "].");

        mappedPath = removeFirstAndLastSlash(mappedPath);
        extractedPath = removeFirstAndLastSlash(extractedPath);

        // Computed before the root check. A root extracted path splits into no segments, so it
        // never matches a non-root mapping.
        int numberOfChainOnStartPath = getNumberOfChainOnStartPath(extractedPath, mappedPath);

        // A root mapping scores 5000 only for a root URL and 10 for any other path. Any prefix
        // match on a non-root mapping therefore outranks it.
        if (isRootPath(mappedPath)) {
            if (isRootPath(extractedPath)) {
                weight = OptionMatcherType.PATH_BEGINNING.toInt();
                LOG.debug("Mapped Path match with the url. Mapped Path is [" + mappedPath + "] and extracted Path is [" + extractedPath + "].");
            }
            else {
                weight = OptionMatcherType.PATH_SUB_OF_ROOT.toInt();
                LOG.debug("Mapped path is the root path.");
            }
        }
        else if (numberOfChainOnStartPath > 0){
            // Each matching leading segment adds 10. Mapped "en/Europa" against
            // "en/Europa/Deutschland" gives 5000 + 10 * 2 = 5020.
            weight = OptionMatcherType.PATH_BEGINNING.toInt() + 10 * numberOfChainOnStartPath;
            LOG.debug("Mapped Path match at the beginning with the url. Mapped Path is ["
                    + mappedPath + "] and extracted Path is [" + extractedPath + "].");
        }
        else {
            LOG.debug("The Path DOES NOT match. Mapped path is [" + mappedPath + "] and extracted path is [" + extractedPath + "].");
            weight = 0;
        }
        LOG.debug("The calculated weight is [{}].", weight);
        return weight;
    }

    /**
     * Remove first and last slash of a path and return it.
     *
     * @param path the path to strip.
     * @return the path without its first and last slash.
     */
    private String removeFirstAndLastSlash(String path) {
        // The length check keeps "/" unchanged, so isRootPath still recognises it. Only one slash
        // is removed at each end: "/en/" becomes "en".
        if (path.startsWith("/") && path.length() > 1) {
            path = path.substring(1, path.length());
        }
        if (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        LOG.debug("Removed slashes from the path. New path is [" + path + "]");
        return path;
    }

    /**
     * Check if the path is the root path, that is, the path is /.
     *
     * @param mappingPath the static mapping path.
     * @return true/false.
     */
    private boolean isRootPath(String mappingPath) {
        if (mappingPath.equals("/")) {
            return true;
        }
        return false;
    }

    /**
     * Total number of chains part of the extractedPath. If the extracted path is "en/Europa" and the mappingPath is
     * "en/Europa/Deutchland" this method will return 2.
     *
     * @param path Extracted path from the url.
     * @param mappingPath Static mapping path to compare with.
     * @return the number of equal leading segments, or 0 if a compared segment differs.
     */
    private int getNumberOfChainOnStartPath(String path, String mappingPath) {
        int sum = 0;
        String[] paths =  path.split("/");
        String[] mappingPaths = mappingPath.split("/");

        // Compares only up to the shorter path, so either path being a prefix of the other counts.
        for (int i = 0 ; i < paths.length && mappingPaths.length > i ; i ++) {
            String column = paths[i];
            String column2 = mappingPaths[i];
            if (column.equals(column2)) {
                sum++;
            }
            else {
                // Any differing segment resets the count to 0: "en/Asia" against "en/Europa" gives
                // 0, not 1.
                sum = 0;
                break;
            }
        }
        LOG.debug("Number of chain found at beginning of the path: [" + sum + "]");
        return sum;
    }
}
