package com.telmerex.dynamiccontent.publication.resolver;

import com.telmerex.dynamiccontent.publication.PublicationMapping;

import java.util.List;

/**
 * Interface to implement and see details of the mandatory method. This publication resolver will try to find a valid
 * and correct static publication mapping based on the url and the static mapping.
 */
public interface PublicationResolver {

    /**
     * Resolves a publication mapping from a url based on the url and a list of static publication mapping.
     *
     * @param url publicatin's url
     * @param publicationMappings publications mappings to check to find the valie
     * @return static publication mapping that will match the url.
     */
    PublicationMapping resolvePublicationByURL(String url, List<PublicationMapping> publicationMappings);
}
