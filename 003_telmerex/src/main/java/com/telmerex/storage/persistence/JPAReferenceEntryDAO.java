/*
 * Records which URI references which other URI inside a publication. It also works out which
 * referenced URIs become orphans, meaning nothing references them any more, when entries are
 * removed. Each query takes its publication id from a URI parsed by TCDURI, and parse failures
 * become StorageException. The namespace id comes from getNamespaceId(), the NamespaceLoader
 * singleton or the entry itself, depending on the method. create and remove flush at once so their
 * follow-up queries see the write. removeReferencingURI must find orphans before it deletes,
 * because the rows it inspects are gone afterwards.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ReferenceEntry;
import com.telmerex.storage.dao.ReferenceEntryDAO;
import com.telmerex.storage.namespace.NamespaceLoader;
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

@Component ("JPAReferenceEntryDAO")
@Scope ("prototype")
public class JPAReferenceEntryDAO extends JPABaseDAO implements ReferenceEntryDAO {
    private static final Logger LOG = LoggerFactory.getLogger(JPAReferenceEntryDAO.class);

    /** Public Constructors */

    public JPAReferenceEntryDAO(String storageId, EntityManagerFactory em, String clazz) {
        super(storageId, em, clazz);
    }

    public JPAReferenceEntryDAO(String storageId, EntityManagerFactory em, EntityManager entityManager, String clazz) {
        super(storageId, em, entityManager, clazz);
    }

    /*
     * (non-Javadoc)
     * @see com.telmerex.storage.dao.ReferenceEntryDAO#create(com.telmerex.storage.ReferenceEntry)
     */
    @Override
    public void create(ReferenceEntry reference) throws StorageException {
        // create acts as an upsert keyed by namespace, publication, referenced URI and referencing
        // URI. An equal stored entry is left alone, a differing one is updated, and a missing one
        // is created.
        ReferenceEntry originalReference = findByReference(reference);

        if (originalReference != null) {
            if (!originalReference.equals(reference)) {
                super.update(reference);
            }
        } else {
            super.create(reference);
        }

        // The flush runs on every branch, including the one that writes nothing, so any pending
        // change reaches the database before the method returns.
        super.flush();
    }

    /*
     * (non-Javadoc)
     * @see com.telmerex.storage.dao.ReferenceEntryDAO#findByReference(com.telmerex.storage.ReferenceEntry)
     */
    @Override
    public ReferenceEntry findByReference(ReferenceEntry reference) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        // The namespace is taken from the entry itself rather than from the DAO, so the match uses
        // whatever namespace the entry carries.
        queryParams.put("namespaceId", reference.getNamespaceId());
        queryParams.put("publicationId", reference.getPublicationId());
        queryParams.put("referencedURI", reference.getReferencedURI());
        queryParams.put("referencingURI", reference.getReferencingURI());
        String query = "from ReferenceEntry r where "
                       + "r.namespaceId = :namespaceId and "
                       + "r.publicationId = :publicationId and "
                       + "r.referencedURI = :referencedURI and "
                       + "r.referencingURI = :referencingURI";
        return (ReferenceEntry) super.executeQuerySingleResult(query, queryParams);
    }

    /*
     * (non-Javadoc)
     * @see com.telmerex.storage.dao.ReferenceEntryDAO#findByReferencedURI(java.lang.String)
     */
    @Override
    public List<ReferenceEntry> findByReferencedURI(String referencedURI) throws StorageException {
        // The publication id is parsed from the referenced URI. This query binds no namespace, so
        // matching rows from any namespace are returned, and remove relies on that when it counts
        // the remaining references.
        int publicationId = getPublicationId(referencedURI);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("referencedURI", referencedURI);
        String query = "from ReferenceEntry r where "
                           + "r.publicationId = :publicationId and "
                           + "r.referencedURI = :referencedURI";
        return super.executeQueryListResult(query, queryParams);
    }

    /*
     * (non-Javadoc)
     * @see com.telmerex.storage.dao.ReferenceEntryDAO#findByReferencingURI(java.lang.String)
     */
    @Override
    public List<ReferenceEntry> findByReferencingURI(String referencingURI) throws StorageException {
        int publicationId = getPublicationId(referencingURI);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        // Unlike findByReferencedURI, this lookup is limited to the DAO's namespace.
        queryParams.put("namespaceId", getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("referencingURI", referencingURI);
        String query = "from ReferenceEntry r where "
                           + "r.namespaceId = :namespaceId and "
                           + "r.publicationId = :publicationId and "
                           + "referencingURI = :referencingURI";
        return super.executeQueryListResult(query, queryParams);
    }

    /*
     * (non-Javadoc)
     * @see com.telmerex.storage.dao.ReferenceEntryDAO#findByURI(java.lang.String)
     */
    @Override
    public List<ReferenceEntry> findByURI(String URI) throws StorageException {
        // Here the namespace comes from the NamespaceLoader singleton instead of getNamespaceId().
        int namespaceId = NamespaceLoader.getInstance().getNamespaceId();
        int publicationId = getPublicationId(URI);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", namespaceId);
        queryParams.put("publicationId", publicationId);
        queryParams.put("uri", URI);
        String query = "from ReferenceEntry r where "
                       + "r.namespaceId = :namespaceId and "
                       + "r.publicationId = :publicationId and (r.referencedURI = :uri or r.referencingURI = :uri)";
        return super.executeQueryListResult(query, queryParams);
    }

    /*
     * (non-Javadoc)
     * @see com.telmerex.storage.dao.ReferenceEntryDAO#remove(com.telmerex.storage.ReferenceEntry)
     */
    @Override
    public String remove(ReferenceEntry reference) throws StorageException {
        String orphan;
        // The stored entry is looked up first, so the found entity, not the caller's argument, is
        // handed to the base remove.
        ReferenceEntry foundReferenceEntry = findByReference(reference);

        if (foundReferenceEntry != null) {
            LOG.debug("Removing reference from storage");
            super.remove(foundReferenceEntry);
            // The flush comes before the count query so the row just removed is not counted among
            // the remaining references.
            super.flush();

            List<ReferenceEntry> matchedRemaining = findByReferencedURI(reference.getReferencedURI());

            // Example: if page A was the last to reference image X, the remaining list is empty
            // and X is returned as an orphan. If page B still references X, null is returned.
            if (matchedRemaining.size() == 0) {
                orphan = reference.getReferencedURI();
            } else {
                orphan = null;
            }
        } else {
            LOG.debug("Could not find reference to remove from storage");
            // When nothing matched, nothing is removed and no orphan is reported.
            orphan = null;
        }

        return orphan;
    }

    /*
     * (non-Javadoc)
     * @see com.telmerex.storage.dao.ReferenceEntryDAO#removeReferencedURI(java.lang.String)
     */
    @Override
    public List<String> removeReferencedURI(String referencedURI) throws StorageException {
        List<String> orphans = new ArrayList<String>(); // removeReferencedURI will not generate any orphan

        int namespaceId = NamespaceLoader.getInstance().getNamespaceId();
        int publicationId = getPublicationId(referencedURI);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", namespaceId);
        queryParams.put("publicationId", publicationId);
        queryParams.put("referencedURI", referencedURI);
        String query = "delete from ReferenceEntry r where "
                       + "r.namespaceId = :namespaceId and "
                       + "r.publicationId = :publicationId and "
                       + "r.referencedURI = :referencedURI";
        // A bulk delete of every entry that points at this URI in the namespace and publication;
        // the returned list is always empty.
        super.executeQueryUpdate(query, queryParams);
        return orphans;
    }

    /*
     * (non-Javadoc)
     * @see com.telmerex.storage.dao.ReferenceEntryDAO#removeReferencingURI(java.lang.String)
     */
    @Override
    public List<String> removeReferencingURI(String referencingURI) throws StorageException {
        // Orphans are computed before the delete, because the query needs the very rows the delete
        // removes.
        List<String> orphans = findOrphansByReferencingURI(referencingURI);

        int namespaceId = NamespaceLoader.getInstance().getNamespaceId();
        int publicationId = getPublicationId(referencingURI);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", namespaceId);
        queryParams.put("publicationId", publicationId);
        queryParams.put("referencingURI", referencingURI);
        String query = "delete from ReferenceEntry r where "
                           + "r.namespaceId = :namespaceId and "
                           + "r.publicationId = :publicationId and "
                           + "r.referencingURI = :referencingURI";
        super.executeQueryUpdate(query, queryParams);
        return orphans;
    }

    /**
     * returns orphaned referencedURI when the given referencingURI will be deleted.
     *
     * @param  referencingURI The URI for which to find orphaned items.
     * @return The set of orphaned URI's if the parameter referencingURI was deleted.
     */
    private List<String> findOrphansByReferencingURI(String referencingURI) {
        List<String> orphans = new ArrayList<String>();
        try {
            int publicationId = getPublicationId(referencingURI);
            Map<String, Object> queryParams = new HashMap<String, Object>();
            queryParams.put("namespaceId", getNamespaceId());
            queryParams.put("publicationId", publicationId);
            queryParams.put("uri", referencingURI);
            // The subquery keeps a referenced URI only when no other referencing URI points at it.
            // Example: A references X and Y and B references Y; for A the result is X, because Y
            // is still held by B.
            String query = "select r from ReferenceEntry r where "
                               + "r.namespaceId = :namespaceId and "
                               + "r.publicationId = :publicationId and "
                               + "r.referencingURI = :uri and "
                               + "r.referencedURI not in "
                               + "(select re.referencedURI from ReferenceEntry re where "
                               + "re.referencingURI != :uri)";

            // Each matching entry contributes its referenced URI, so the list holds one string per
            // matching row.
            List<ReferenceEntry> refEntries = super.executeQueryListResult(query, queryParams);

            if (!refEntries.isEmpty()) {
                for (ReferenceEntry r : refEntries) {
                    orphans.add(r.getReferencedURI());
                }
            }
        } catch (StorageException e) {
            // Any StorageException, including a URI parse failure, is logged and swallowed, and
            // the list stays empty. removeReferencingURI then still runs its delete but reports no
            // orphans.
            LOG.debug("Could not load orphans from storage");
        }

        return orphans;
    }

    /** private methods ******************************************************************************************** */

    private int getPublicationId(String uriString) throws StorageException {
        // The publication id is read from the parsed URI, and a ParseException is rethrown as
        // StorageException with the same message and cause.
        try {
            TCDURI uri = new TCDURI(uriString);
            return uri.getPublicationId();
        } catch (ParseException e) {
            throw new StorageException(e.getMessage(), e);
        }
    }

}
