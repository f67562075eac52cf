package com.telmerex.web;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Knows the presentations (web sites): one a publication, with personalization when the storage of the publication
 * has a personalization DAO.
 */
public final class Admin {

    private static final Logger LOG = LoggerFactory.getLogger(Admin.class);

    private static final Admin INSTANCE = new Admin();

    private final Map<String, Presentation> presentations = new ConcurrentHashMap<>();

    private Admin() {
    }

    public static Admin getInstance() {
        return INSTANCE;
    }

    /**
     * @param siteIdentifier the publication id of the site
     * @return the presentation, or null when the site identifier is not a publication id
     */
    public Presentation getPresentation(String siteIdentifier) {
        try {
            int publicationId = Integer.parseInt(siteIdentifier);
            return presentations.computeIfAbsent(siteIdentifier, site -> new Presentation(publicationId, hasPersonalization(publicationId)));
        } catch (NumberFormatException e) {
            LOG.warn("Site identifier {} is not a publication id", siteIdentifier);
            return null;
        }
    }

    private static boolean hasPersonalization(int publicationId) {
        try {
            return StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.PERSONALIZATION) != null;
        } catch (StorageException e) {
            LOG.info("The storage of publication {} keeps no personalization data: {}", publicationId, e.getMessage());
            return false;
        }
    }
}
