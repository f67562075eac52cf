/*
 * Stores and queries dynamic links between items through JPA. Each row pairs a source item
 * (publication id, item id, item type) with a destination item. Writes go through the private add,
 * which turns destination URIs into DynamicLink rows via MapperFactory and inserts them. store
 * first deletes every row for the source, so its input replaces the old set, while the public add
 * keeps stored rows and inserts only missing destinations. Reads run parameterised queries on
 * either the source or the destination fields and map rows back to URIs; findPagesLinkingTo also
 * resolves component sources to pages through the link info DAO.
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
 * JPA implementation of the <code>DynamicLinkDAO</code> interface.
 */
@Component ("JPADynamicLinkDAO")
@Scope (value = "prototype")
public class JPADynamicLinkDAO extends JPABaseDAO implements DynamicLinkDAO {
	private final Logger log = LoggerFactory.getLogger(JPADynamicLinkDAO.class);

	// Both constructors only pass their arguments on to JPABaseDAO; the second form also hands
	// over an existing EntityManager.
	public JPADynamicLinkDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
		super(storageId, entityManagerFactory, storageName);
	}

	public JPADynamicLinkDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
		super(storageId, entityManagerFactory, entityManager, storageName);
	}

	@Override
	public void store(TCMURI itemURI, Collection<TCMURI> linkedItemURIs) throws StorageException {
		log.debug("Storing dynamic links from TCMURI " + itemURI);

		// The delete must run before the insert: add is called with mergeSets false, so it does
		// not compare against stored rows and old destinations would otherwise stay beside the new
		// ones.
		remove(itemURI);
		add(itemURI, linkedItemURIs, false);
	}
	
	private void add(TCMURI itemURI, Collection<TCMURI> linkedItemURIs, boolean mergeSets) throws StorageException {
		log.debug("Adding dynamic links from TCMURI " + itemURI);
		Set<TCMURI> newURIs;

		// A null collection is treated as empty, so store with null just clears the item's links;
		// copying into a HashSet drops duplicate destinations.
		if (linkedItemURIs != null) {
			newURIs = new HashSet<TCMURI>(linkedItemURIs);
		} else {
			newURIs = new HashSet<TCMURI>();
		}

		// With stored destinations {A, B} and input [B, C, C], the set is {B, C}, removing the
		// stored ones leaves {C}, and only one row is inserted.
		if (mergeSets) {
			Collection<TCMURI> existingURIs = findLinksFor(itemURI);
			newURIs.removeAll(existingURIs);
		}
		
		for (TCMURI tcmuri : newURIs) {
			DynamicLink newDL = MapperFactory.mapFromAndToTCMURIS(itemURI, tcmuri);

			// Pairs the mapper cannot build come back null and are skipped without an error.
			if (newDL != null) {
				// if DynamicLink is added for links found in the first place for that item then execute an insert
				create(newDL);
			}
		}		
	}

	@Override
	public void add(TCMURI itemURI, Collection<TCMURI> linkedItemURIs) throws StorageException {
		add(itemURI, linkedItemURIs, true);
	}

	@Override
	public void remove(TCMURI itemURI) throws StorageException {
		// A null URI is a no-op rather than an error.
		if (itemURI != null) {
			log.debug("Removing dynamic links with source TCMURI " + itemURI);

			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("delete from DynamicLink dl where dl.sourcePublicationId = :sourcePublicationId");
			queryBuilder.append(" and dl.sourceItemId = :sourceItemId");
			queryBuilder.append(" and dl.sourceItemType = :sourceItemType");

			Map<String, Object> queryParams = new HashMap<String, Object>();
			queryParams.put("sourcePublicationId", itemURI.getPublicationId());
			queryParams.put("sourceItemId", itemURI.getItemId());
			queryParams.put("sourceItemType", itemURI.getItemType());

			// Runs as a bulk update matching all three source fields, so links from the same item
			// id in another publication or of another type are untouched.
			executeQueryUpdate(queryBuilder.toString(), queryParams);			
		}
	}

	@Override
	public Collection<TCMURI> findLinksFor(TCMURI itemURI) throws StorageException {
		log.debug("Finding dinamic links with source TCMURI " + itemURI);
		Collection<TCMURI> toURIs;
		List<DynamicLink> existingDLs = findDynamicLinksFor(itemURI);
		toURIs = new ArrayList<TCMURI>();

		for (DynamicLink existingDL : existingDLs) {
			// Destinations the mapper returns as null are left out, so the result can hold fewer
			// entries than there are stored rows.
			TCMURI toURI = MapperFactory.mapDestinationTCMURI(existingDL);

			if (toURI != null) {
				toURIs.add(toURI);
			}
		}		

		return toURIs;
	}

	/**
	 * Find the items that have a link with a given destination item.
	 * 
	 * @param itemURI Destination item identifier.
	 */
	@Override
	public Collection<TCMURI> findLinksTo(TCMURI itemURI) throws StorageException {
		log.debug("Finding dinamic links with destination TCMURI " + itemURI);
		Collection<TCMURI> fromURIs;
		List<DynamicLink> existingDLs = findDynamicLinksTo(itemURI);
		fromURIs = new ArrayList<TCMURI>();

		for (DynamicLink existingDL : existingDLs) {
			TCMURI fromURI = MapperFactory.mapSourceTCMURI(existingDL);
			fromURIs.add(fromURI);
		}

		return fromURIs;
	}
	

	/**
	 * Find the pages that have an embedded component with a link to a given destination item.
	 * 
	 * @param itemURI Destination item identifier.
	 */
	@Override
	public Collection<TCMURI> findPagesLinkingTo(TCMURI itemURI) throws StorageException {
		log.debug("Finding page dinamic links with destination TCMURI " + itemURI);
		List<DynamicLink> existingLinks = findDynamicLinksTo(itemURI);
		Collection<TCMURI> resolvedItems = new ArrayList<TCMURI>();

		// Only links whose source is a component are resolved; sources of any other type add
		// nothing to the result.
		for (DynamicLink existingLink : existingLinks) {
			// 16: component source items, 64: page item type
			if (existingLink.getSourceItemType() == 16) {
				// The link info DAO is looked up per link, keyed by the source's publication id.
				LinkInfoDAO linkInfoDAO = (LinkInfoDAO) StorageManagerFactory.getDAO(existingLink.getSourcePublicationId(), StorageTypeMapping.LINK_INFO);
				List<LinkInfo> list = linkInfoDAO.findByComponent(existingLink.getSourcePublicationId(), existingLink.getSourceItemId());

				for (LinkInfo linkInfo : list) {
					// The page URI comes from the link info's publication and page id with type 64
					// and a final argument of 0, whatever the component's own URI holds.
					TCMURI resolvedItem = new TCMURI(linkInfo.getPublicationId(), linkInfo.getPageId(), 64, 0);

					// Keeps each page once even when several links or components lead to it; the
					// check scans the list, so its cost grows with the number of pages found.
					if (!resolvedItems.contains(resolvedItem)) {
						resolvedItems.add(resolvedItem);
					}
				}
			}
		}

		return resolvedItems;
	}

	@Override
	public List<DynamicLink> findDynamicLinksFor(TCMURI itemURI) throws StorageException {
		List<DynamicLink> existingDLs;

		// A null URI yields an empty, modifiable list instead of running a query.
		if (itemURI != null) {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("from DynamicLink dl where dl.sourcePublicationId = :sourcePublicationId");
			queryBuilder.append(" and dl.sourceItemId = :sourceItemId");
			queryBuilder.append(" and dl.sourceItemType = :sourceItemType");

			Map<String, Object> queryParams = new HashMap<String, Object>();
			queryParams.put("sourcePublicationId", itemURI.getPublicationId());
			queryParams.put("sourceItemId", itemURI.getItemId());
			queryParams.put("sourceItemType", itemURI.getItemType());

			existingDLs = executeQueryListResult(queryBuilder.toString(), queryParams);
		} else {
			existingDLs = new ArrayList<DynamicLink>();
		}

		return existingDLs;
	}

	// Same query shape as findDynamicLinksFor but on the destination fields; shared by findLinksTo
	// and findPagesLinkingTo.
	private List<DynamicLink> findDynamicLinksTo(TCMURI itemURI) throws StorageException {
		List<DynamicLink> existingDLs;

		if (itemURI != null) {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("from DynamicLink dl where dl.destinationPublicationId = :destinationPublicationId");
			queryBuilder.append(" and dl.destinationItemId = :destinationItemId");
			queryBuilder.append(" and dl.destinationItemType = :destinationItemType");
			Map<String, Object> queryParams = new HashMap<String, Object>();
			queryParams.put("destinationPublicationId", itemURI.getPublicationId());
			queryParams.put("destinationItemId", itemURI.getItemId());
			queryParams.put("destinationItemType", itemURI.getItemType());

			existingDLs = executeQueryListResult(queryBuilder.toString(), queryParams);
		} else {
			existingDLs = new ArrayList<DynamicLink>();
		}

		return existingDLs;
	}
	
	// Narrows the inherited create to DynamicLink for the inserts made in add.
	private DynamicLink create(DynamicLink itemToCreate) throws StorageException {
		return super.create(itemToCreate);
	}
}
