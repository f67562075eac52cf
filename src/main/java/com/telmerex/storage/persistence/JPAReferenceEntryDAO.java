/*
 * Keeps ReferenceEntry rows that pair a referencing URI with a referenced URI inside a
 * publication, and lists entries by either URI or by both. Each URI-based method first parses the
 * URI with TCDURI to get its publication id, so an unparsable URI becomes a StorageException
 * before any query runs. The remove methods report orphaned referenced URIs.
 * remove(ReferenceEntry) returns the referenced URI once no entry for it is left.
 * removeReferencingURI collects orphans before its bulk delete, because the delete removes the
 * rows that the orphan query reads.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ReferenceEntry;
import com.telmerex.storage.dao.ReferenceEntryDAO;
import com.telmerex.util.TCDURI;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("JPAReferenceEntryDAO")
@Scope("prototype")
public class JPAReferenceEntryDAO extends JPABaseDAO implements ReferenceEntryDAO {

	private Logger log = LoggerFactory.getLogger(JPAReferenceEntryDAO.class);

	public JPAReferenceEntryDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
		super(storageId, entityManagerFactory, storageName);
	}

	public JPAReferenceEntryDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
		super(storageId, entityManagerFactory, entityManager, storageName);
	}

	@Override
	public void create(ReferenceEntry reference) throws StorageException {
		super.create(reference);
	}

	/**
	 * Matches on all three fields of the given entry, so a freshly built entry can locate the
	 * stored row; reference must be non-null because its getters are called.
	 */
	@Override
	public ReferenceEntry findByReference(ReferenceEntry reference) throws StorageException {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("from ReferenceEntry r where r.publicationId = :publicationId");
		queryBuilder.append(" and r.referencedURI = :referencedURI");
		queryBuilder.append(" and r.referencingURI = :referencingURI");
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("publicationId", reference.getPublicationId());
		queryParams.put("referencedURI", reference.getReferencedURI());
		queryParams.put("referencingURI", reference.getReferencingURI());
		return (ReferenceEntry) executeQuerySingleResult(queryBuilder.toString(), queryParams);
	}

	@Override
	public List<ReferenceEntry> findByReferencedURI(String referencedURI) throws StorageException {
		// The publication id comes from parsing the URI itself rather than from a separate
		// argument.
		int publicationId = getPublicationId(referencedURI);
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("from ReferenceEntry r where r.publicationId = :publicationId");
		queryBuilder.append(" and r.referencedURI = :referencedURI");
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("publicationId", publicationId);
		queryParams.put("referencedURI", referencedURI);
		return executeQueryListResult(queryBuilder.toString(), queryParams);
	}

	@Override
	public List<ReferenceEntry> findByReferencingURI(String referencingURI) throws StorageException {
		int publicationId = getPublicationId(referencingURI);
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("from ReferenceEntry r where r.publicationId = :publicationId");
		queryBuilder.append(" and referencingURI = :referencingURI");
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("publicationId", publicationId);
		queryParams.put("referencingURI", referencingURI);
		return executeQueryListResult(queryBuilder.toString(), queryParams);
	}

	/**
	 * A single uri parameter serves both sides of the OR, so entries with this URI at either end
	 * are returned.
	 */
	@Override
	public List<ReferenceEntry> findByURI(String URI) throws StorageException {
		int publicationId = getPublicationId(URI);
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("from ReferenceEntry r where r.publicationId = :publicationId");
		queryBuilder.append(" and (r.referencedURI = :uri");
		queryBuilder.append(" or r.referencingURI = :uri)");
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("publicationId", publicationId);
		queryParams.put("uri", URI);
		return executeQueryListResult(queryBuilder.toString(), queryParams);
	}

	/**
	 * Returns null both when nothing matched and when other references remain; for example, with
	 * A->B and C->B stored, removing A->B returns null, and removing C->B afterwards returns B.
	 */
	@Override
	public String remove(ReferenceEntry reference) throws StorageException {
		ReferenceEntry foundReferenceEntry = findByReference(reference);
		if (foundReferenceEntry != null) {
			log.debug("Removing reference from storage");
			super.remove(foundReferenceEntry);
			// Checked after the remove call, so an empty result means no entry for this referenced
			// URI is left.
			if (findByReferencedURI(reference.getReferencedURI()).size() == 0) {
				return reference.getReferencedURI();
			}
		} else {
			log.debug("Could not find reference to remove from storage");
		}
		return null;
	}

	/**
	 * Deletes all entries for the referenced URI in one statement and always returns a new empty
	 * list; no orphan lookup happens here.
	 */
	@Override
	public List<String> removeReferencedURI(String referencedURI) throws StorageException {
		int publicationId = getPublicationId(referencedURI);
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("delete from ReferenceEntry r where r.publicationId = :publicationId");
		queryBuilder.append(" and r.referencedURI = :referencedURI");
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("publicationId", publicationId);
		queryParams.put("referencedURI", referencedURI);
		executeQueryUpdate(queryBuilder.toString(), queryParams);
		return new ArrayList<>();
	}

	@Override
	public List<String> removeReferencingURI(String referencingURI) throws StorageException {
		// Must run before the delete below, because the orphan query reads the referencing rows
		// that the delete removes.
		List<String> orphans = findOrphansByReferencingURI(referencingURI);
		int publicationId = getPublicationId(referencingURI);
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("delete from ReferenceEntry r where r.publicationId = :publicationId");
		queryBuilder.append(" and r.referencingURI = :referencingURI");

		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("publicationId", publicationId);
		queryParams.put("referencingURI", referencingURI);
		executeQueryUpdate(queryBuilder.toString(), queryParams);

		return orphans;
	}

	// Referenced URIs that no other referencing URI points to.
	private List<String> findOrphansByReferencingURI(String referencingURI) {
		// A StorageException from parsing or querying is caught and logged, so the caller gets an
		// empty list instead of an exception.
		List<String> orphans = new ArrayList<>();
		try {
			int publicationId = getPublicationId(referencingURI);
			StringBuilder queryBuilder = new StringBuilder();
			// Keeps this URI's entries whose referenced URI appears in no entry with a different
			// referencing URI; with X->P, X->Q and Y->Q stored, referencing URI X yields only P.
			queryBuilder.append("select r from ReferenceEntry r where r.publicationId = :publicationId");
			queryBuilder.append(" and r.referencingURI = :uri");
			queryBuilder.append(" and r.referencedURI not in");
			queryBuilder.append(" (select re.referencedURI from ReferenceEntry re where re.referencingURI != :uri)");

			Map<String, Object> queryParams = new HashMap<String, Object>();
			queryParams.put("publicationId", publicationId);
			queryParams.put("uri", referencingURI);
			List<ReferenceEntry> refEntries = executeQueryListResult(queryBuilder.toString(), queryParams);
			if (!refEntries.isEmpty()) {
				for (ReferenceEntry r : refEntries) {
					orphans.add(r.getReferencedURI());
				}
			}
		} catch (StorageException e) {
			log.debug("Could not load orphans from storage");
		}

		return orphans;
	}

	/**
	 * Wraps TCDURI's ParseException in a StorageException that keeps its message and cause,
	 * matching the checked exception the DAO methods declare.
	 */
	private int getPublicationId(String uriString) throws StorageException {
		try {
			TCDURI uri = new TCDURI(uriString);
			return uri.getPublicationId();
		} catch (ParseException e) {
			throw new StorageException(e.getMessage(), e);
		}
	}

}
