/*
 * Wraps another ReferenceEntryDAO and puts a read-through cache in front of single-entry lookup.
 * The cache is keyed on namespace id, publication id, referenced URI and referencing URI. Lookups
 * outside a transaction read the cache first and fill it on a miss; lookups inside a transaction
 * go straight to the wrapped DAO. Each create or removal calls the wrapped DAO first and then
 * passes the affected keys to the inherited invalidate. List queries are forwarded uncached.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.ReferenceEntry;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.ReferenceEntryDAO;

import java.io.Serializable;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Implementation of the {@link com.telmerex.storage.dao.ReferenceEntryDAO} interface
 * which caches the results of 'onDemand' storage implementations.
 * <p>
 * The class wraps a specific DAO implementation and uses a caching layer for the following
 * methods:
 * </p>
 * <ul>
 * <li>{@link #findByReference(com.telmerex.storage.ReferenceEntry)}</li>
 * </ul>
 * <strong>All other methods are forwarded to the wrapped DAO implementation, without any caching.</strong>
 */
@Component("CachedReferenceEntryDAO")
@Scope("prototype")
public class CachedReferenceEntryDAO
    extends CachedBaseDAO
    implements ReferenceEntryDAO
{
    private final ReferenceEntryDAO wrappedDAO;
    /**
     * Obtained under ReferenceEntry's class name; create, remove and invalidateAll invalidate
     * under that same name, which is what ties their invalidation to this cache.
     */
    private final Cache referenceEntryCache = CacheFactory.getInstance().getCache(ReferenceEntry.class.getName());

    public CachedReferenceEntryDAO(final BaseDAO wrappedDAO) {
        super(wrappedDAO);
        // The cast throws ClassCastException at construction if the wrapped DAO does not implement
        // ReferenceEntryDAO.
        this.wrappedDAO = (ReferenceEntryDAO) wrappedDAO;
    }

    /** {@inheritDoc} */
    @Override
    public void create(final ReferenceEntry reference) throws StorageException {
        wrappedDAO.create(reference);

        // The key is built from the argument, so it matches the key findByReference computes for a
        // reference with the same four fields.
        final Serializable referenceEntryKey = createKey(reference);
        invalidate(ReferenceEntry.class.getName(), referenceEntryKey);
    }

    /** {@inheritDoc} */
    @Override
    public ReferenceEntry findByReference(final ReferenceEntry reference) throws StorageException {
        if (isNotInTransaction()) {
            final Serializable key = createKey(reference);
            ReferenceEntry referenceEntry = (ReferenceEntry) referenceEntryCache.get(key);
            if (referenceEntry == null) {
                referenceEntry = wrappedDAO.findByReference(reference);
                // Only non-null results are stored, so a reference with no stored entry reaches
                // the wrapped DAO again on every call.
                if (referenceEntry != null) {
                    referenceEntryCache.put(key, referenceEntry);
                }
            }
            return referenceEntry;
        }

        // This path neither reads nor fills the cache, so results seen inside a transaction are
        // not stored.
        return wrappedDAO.findByReference(reference);
    }

    /** {@inheritDoc} */
    @Override
    public List<ReferenceEntry> findByReferencedURI(final String referencedURI) throws StorageException {
        return wrappedDAO.findByReferencedURI(referencedURI);
    }

    /** {@inheritDoc} */
    @Override
    public List<ReferenceEntry> findByReferencingURI(final String referencingURI) throws StorageException {
        return wrappedDAO.findByReferencingURI(referencingURI);
    }

    /** {@inheritDoc} */
    @Override
    public List<ReferenceEntry> findByURI(final String URI) throws StorageException {
        return wrappedDAO.findByURI(URI);
    }

    /** {@inheritDoc} */
    @Override
    public String remove(final ReferenceEntry reference) throws StorageException {
        final String result = wrappedDAO.remove(reference);
        
        // Invalidation runs only after the wrapped remove returns; if that remove throws, the
        // cache entry is left in place.
        invalidate(ReferenceEntry.class.getName(), createKey(reference));
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> removeReferencedURI(final String referencedURI) throws StorageException {
        // Matching entries are fetched before the bulk removal, because afterwards they can no
        // longer be found, and each entry's fields are needed to rebuild its cache key.
        final List<ReferenceEntry> entries = wrappedDAO.findByReferencedURI(referencedURI);
        final List<String> result = wrappedDAO.removeReferencedURI(referencedURI);
        invalidateAll(entries);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> removeReferencingURI(final String referencingURI) throws StorageException {
        final List<ReferenceEntry> entries = wrappedDAO.findByReferencingURI(referencingURI);
        final List<String> result = wrappedDAO.removeReferencingURI(referencingURI);
        invalidateAll(entries);
        return result;
    }

    /**
     * A null list is skipped; each entry yields one invalidate call with its own key.
     */
    private void invalidateAll(final List<ReferenceEntry> entries) {
        if (entries != null) {
            for (final ReferenceEntry entry : entries) {
                invalidate(ReferenceEntry.class.getName(), createKey(entry));
            }
        }
    }

    /**
     * Two entries that differ only in their referencing URI get separate keys.
     */
    private static Serializable createKey(final ReferenceEntry referenceEntry) {
        return createKey(referenceEntry.getNamespaceId(),
                referenceEntry.getPublicationId(),
                referenceEntry.getReferencedURI(),
                referenceEntry.getReferencingURI());
    }

    private static Serializable createKey(final int namespaceId,
                                          final int publicationId,
                                          final String referencedURI,
                                          final String referencingURI) {
        return KeyGenerator.createKey(namespaceId,
                publicationId,
                referencedURI,
                referencingURI);
    }
}
