package com.telmerex.dynamiccontent.publication.resolver;

import com.telmerex.dynamiccontent.publication.PublicationMapping;
import com.telmerex.util.timer.ActionTimer;
import com.telmerex.util.timer.ActionTimerFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation class of the PublicationResolver. Full resolution of the static mappings.
 */
public class PublicationResolverImpl implements PublicationResolver {

    /**
     * Log instance
     */
    private static final Logger LOG = LoggerFactory.getLogger(PublicationResolverImpl.class);

    /**
     * Private variable to get the future action timer
     */
    private static ActionTimerFactory actionTimerFactory = ActionTimerFactory.createActionTimer(PublicationResolverImpl.class);

    /**
     * List of different matches to apply to the static mapping to the url.
     */
    private final List<OptionMatcher> optionMatchers = new ArrayList<>();

    /**
     * Construct to instanciate the different option matchers to apply to calculate the weigth of the publications
     * mappings compared with the url.
     */
    public PublicationResolverImpl() {
        optionMatchers.add(new ProtocolOptionMatcher());
        optionMatchers.add(new DomainOptionMatcher());
        optionMatchers.add(new PortOptionMatcher());
        optionMatchers.add(new PathOptionMatcher());
    }

    /**
     * {@inheritDoc}
     */
    @Override public PublicationMapping resolvePublicationByURL(String url, List<PublicationMapping> publicationMappings) {
        PublicationMapping publicationMappingHighestWeight = null;
        // Starting at PATH_BEGINNING (5000) means a mapping must total more than 5000 to be
        // chosen. If no mapping does, or the list is empty, null is returned.
        int highestWeight = OptionMatcherType.getLowerMatch();
        ActionTimer actionTimer = actionTimerFactory.createTimer();
        actionTimer.startAction("Resolve static mappings");
        for (PublicationMapping publicationMapping : publicationMappings) {
            int weight = 0;
            for (OptionMatcher optionMatcher : optionMatchers) {
                actionTimer.startAction("Option matcher");
                // For example, matching domain (10000), port (1000) and a one-segment path prefix
                // (5010) sums to 16010, plus the protocol matcher's weight.
                weight += optionMatcher.match(publicationMapping, url);
                actionTimer.stopAndReportAction("Option matcher");
            }
            // Strictly greater, so among equal weights the earlier mapping in the list wins.
            if (weight > highestWeight) {
                highestWeight = weight;
                publicationMappingHighestWeight = publicationMapping;
            }
        }
        actionTimer.stopAndReportAction("Resolve static mappings");
        LOG.debug("PublicationMapping selected:[" + publicationMappingHighestWeight + "]");
        return publicationMappingHighestWeight;
    }
}
