/*
 * Keeps links from a source item to destination items, each stored as a DynamicLink row keyed by
 * publication, item id and item type on both ends. Storing replaces all links of a source through
 * a bulk delete followed by creates, while adding merges new destinations into the existing ones.
 * Lookups query by source or destination and map rows back to TCMURIs. The page lookup follows
 * component sources into link info from a LinkInfoDAO obtained per link, and yields page URIs.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.DynamicLink;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.DynamicLinkDAO;
import com.telmerex.storage.dao.LinkInfoDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.util.TCMURI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Retrieving, updating and managing dynamic links between Telmerex items.
 */
@Component("JPADynamicLinkDAO")
@Scope(value = "prototype")
public class JPADynamicLinkDAO extends JPABaseDAO implements DynamicLinkDAO {
    /**
     * Accessing logging resources.
     */
    private final Logger log = LoggerFactory.getLogger(JPADynamicLinkDAO.class);

    /**
     * Both constructors pass their arguments straight to JPABaseDAO, with or without an explicit
     * EntityManager.
     */
    public JPADynamicLinkDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    public JPADynamicLinkDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void store(TCMURI itemURI, Collection<TCMURI> linkedItemURIs) throws StorageException {
        log.debug("Storing dynamic links from TCMURI " + itemURI);
        // Removing first means the stored links equal the given collection afterwards; merging is
        // turned off because no links are left to merge with.
        remove(itemURI);
        add(itemURI, linkedItemURIs, false);
    }

    /**
     * Duplicates in the input collapse through the HashSet, which relies on TCMURI equality, and a
     * null collection creates nothing. Example with merging: existing links to A and B plus the
     * input [B, C, C] give the set {B, C}; removing {A, B} leaves {C}, so one link is created.
     */
    private void add(TCMURI itemURI, Collection<TCMURI> linkedItemURIs, boolean mergeSets) throws StorageException {
        log.debug("Adding dynamic links from TCMURI " + itemURI);
        Set<TCMURI> newURIs;
        if (linkedItemURIs != null) {
            newURIs = new HashSet<TCMURI>(linkedItemURIs);
        } else {
            newURIs = new HashSet<TCMURI>();
        }

        if (mergeSets) {
            Collection<TCMURI> existingURIs = findLinksFor(itemURI);
            // retain only the difference between the new items and those existing
            newURIs.removeAll(existingURIs);
        }

        for (TCMURI tcmuri : newURIs) {
            // The mapper may return null for a pair, and then no link is stored for that
            // destination.
            DynamicLink newDL = MapperFactory.mapFromAndToTCMURIS(itemURI, tcmuri);
            if (newDL != null) {
                create(newDL);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(TCMURI itemURI, Collection<TCMURI> linkedItemURIs) throws StorageException {
        // The public add always merges, so destinations that are already linked are not stored
        // twice.
        add(itemURI, linkedItemURIs, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(TCMURI itemURI) throws StorageException {
        if (itemURI != null) {
            log.debug("Removing dynamic links with source TCMURI " + itemURI);
            // A JPQL bulk delete runs against the database rather than the persistence context, so
            // pending entities are flushed first, which means unwritten links of this source are
            // deleted too. A null URI does nothing.
            flush();
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("delete from DynamicLink dl where dl.sourcePublicationId = :sourcePublicationId");
            queryBuilder.append(" and dl.sourceItemId = :sourceItemId");
            queryBuilder.append(" and dl.sourceItemType = :sourceItemType");

            Map<String, Object> queryParams = new HashMap<>();
            queryParams.put("sourcePublicationId", itemURI.getPublicationId());
            queryParams.put("sourceItemId", itemURI.getItemId());
            queryParams.put("sourceItemType", itemURI.getItemType());
            executeQueryUpdate(queryBuilder.toString(), queryParams);
            flush();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<TCMURI> findLinksFor(TCMURI itemURI) throws StorageException {
        log.debug("Finding dinamic links with source TCMURI " + itemURI);
        // Destinations the mapper cannot turn into a TCMURI are skipped, and a null itemURI yields
        // an empty collection.
        List<DynamicLink> existingDLs = findDynamicLinksFor(itemURI);
        Collection<TCMURI> toURIs = new ArrayList<TCMURI>();
        for (DynamicLink existingDL : existingDLs) {
            TCMURI toURI = MapperFactory.mapDestinationTCMURI(existingDL);
            if (toURI != null) {
                toURIs.add(toURI);
            }
        }

        return toURIs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<TCMURI> findLinksTo(TCMURI itemURI) throws StorageException {
        log.debug("Finding dinamic links with destination TCMURI " + itemURI);
        List<DynamicLink> existingDLs = findDynamicLinksTo(itemURI);
        Collection<TCMURI> fromURIs = new ArrayList<TCMURI>();
        // Each matching row adds its source URI in query order, and a null itemURI yields an empty
        // collection.
        for (DynamicLink existingDL : existingDLs) {
            TCMURI fromURI = MapperFactory.mapSourceTCMURI(existingDL);
            fromURIs.add(fromURI);
        }

        return fromURIs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<TCMURI> findPagesLinkingTo(TCMURI itemURI) throws StorageException {
        log.debug("Finding page dinamic links with destination TCMURI " + itemURI);
        List<DynamicLink> existingLinks = findDynamicLinksTo(itemURI);
        Collection<TCMURI> resolvedItems = new ArrayList<TCMURI>();
        for (DynamicLink existingLink : existingLinks) {
            // Only links whose source is a component are followed, and other sources add nothing.
            // The LinkInfoDAO is fetched for each such link, for that link's source publication.
            if (existingLink.getSourceItemType() == 16) { // Component
                LinkInfoDAO linkInfoDAO = (LinkInfoDAO) StorageManagerFactory.getDAO(existingLink.getSourcePublicationId(), StorageTypeMapping.LINK_INFO);
                List<LinkInfo> list = linkInfoDAO.findByComponent(existingLink.getSourcePublicationId(), existingLink.getSourceItemId());
                for (LinkInfo linkInfo : list) {
                    // 64 is the page item type
                    TCMURI resolvedItem = new TCMURI(linkInfo.getPublicationId(), linkInfo.getPageId(), 64, 0);
                    // The contains check keeps each page once, in first-seen order, so two
                    // components on the same page yield one URI. The check scans the whole list on
                    // each addition.
                    if (!resolvedItems.contains(resolvedItem)) {
                        resolvedItems.add(resolvedItem);
                    }
                }
            }
        }

        return resolvedItems;
    }


    /**
     * Accessing database to find all DynamicLink propertyValues that have as a source item TCMURI the passed parameter.
     *
     * @param itemURI - the URI of the source item
     * @return List of DynamicLink found in storage
     * @throws StorageException - if generic exception occurs
     * @see DynamicLink
     */
    public List<DynamicLink> findDynamicLinksFor(TCMURI itemURI) throws StorageException {
        // Public, unlike findDynamicLinksTo; both return an empty list for a null URI and match
        // all three URI parts.
        List<DynamicLink> existingLinks;
        if (itemURI != null) {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("from DynamicLink dl where dl.sourcePublicationId = :sourcePublicationId");
            queryBuilder.append(" and dl.sourceItemId = :sourceItemId");
            queryBuilder.append(" and dl.sourceItemType = :sourceItemType");

            Map<String, Object> queryParams = new HashMap<>();
            queryParams.put("sourcePublicationId", itemURI.getPublicationId());
            queryParams.put("sourceItemId", itemURI.getItemId());
            queryParams.put("sourceItemType", itemURI.getItemType());

            existingLinks = executeQueryListResult(queryBuilder.toString(), queryParams);
        } else {
            existingLinks = new ArrayList<DynamicLink>();
        }

        return existingLinks;
    }

    /**
     * Accessing database to find all DynamicLink propertyValues that have as a destination item TCMURI the passed parameter.
     *
     * @param itemURI - the URI of the destination item
     * @return List of DynamicLink found in storage
     * @throws StorageException generic exception while retrieving items that have as a destination key the one passed in the generated String
     * representation of the TCMURI
     * @see DynamicLink
     */
    private List<DynamicLink> findDynamicLinksTo(TCMURI itemURI) throws StorageException {
        List<DynamicLink> existingLinks;
        if (itemURI != null) {
            StringBuilder queryBuilder = new StringBuilder();
            // Matches destination publication, item id and item type, so links to the same id with
            // another item type are not returned.
            queryBuilder.append("from DynamicLink dl where dl.destinationPublicationId = :destinationPublicationId");
            queryBuilder.append(" and dl.destinationItemId = :destinationItemId");
            queryBuilder.append(" and dl.destinationItemType = :destinationItemType");

            Map<String, Object> queryParams = new HashMap<>();
            queryParams.put("destinationPublicationId", itemURI.getPublicationId());
            queryParams.put("destinationItemId", itemURI.getItemId());
            queryParams.put("destinationItemType", itemURI.getItemType());
            existingLinks = executeQueryListResult(queryBuilder.toString(), queryParams);
        } else {
            existingLinks = new ArrayList<DynamicLink>();
        }

        return existingLinks;
    }

    /**
     * Persisting item into storage.
     *
     * @param itemToCreate - object that needs to be persisted.
     * @return the saved object
     * @throws StorageException - if generic exception occurs
     */
    private DynamicLink create(DynamicLink itemToCreate) throws StorageException {
        // Delegates to the base create and returns its result; add uses it for each new link.
        return super.create(itemToCreate);
    }
}
