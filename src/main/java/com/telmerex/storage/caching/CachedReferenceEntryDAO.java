/*
 * Wraps a ReferenceEntryDAO and caches lookups of one entry, identified by publication id,
 * referenced URI and referencing URI, only outside transactions. The URI-based list queries pass
 * straight through. Writes delegate first and then invalidate. The two bulk removals first list
 * the entries they will delete, so each entry's key can be invalidated after the delete.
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
 * Caching-decorator for the {@link com.telmerex.storage.dao.ReferenceEntryDAO }.
 */
@Component("CachedReferenceEntryDAO")
@Scope("prototype")
public class CachedReferenceEntryDAO extends CachedBaseDAO implements ReferenceEntryDAO
{
    private final ReferenceEntryDAO wrappedDAO;
    private final Cache referenceEntryCache;
    
    public CachedReferenceEntryDAO(BaseDAO wrappedDAO)
    {
        super(wrappedDAO);
        this.referenceEntryCache = CacheFactory.getInstance().getCache("com.telmerex.storage.ReferenceEntry");
        // The argument must also implement ReferenceEntryDAO, or this cast throws
        // ClassCastException.
        this.wrappedDAO = (ReferenceEntryDAO)wrappedDAO;
    }

    @Override
    public void create(ReferenceEntry referenceEntry) throws StorageException
    {
        this.wrappedDAO.create(referenceEntry);
        Serializable referenceEntryKey = createKey(referenceEntry);
        this.invalidate("com.telmerex.storage.ReferenceEntry", referenceEntryKey);
    }
    
    @Override
    public ReferenceEntry findByReference(ReferenceEntry referenceEntry) throws StorageException
    {
        if (isNotInTransaction()) {
            // The key comes from the probe entry's three identifying fields. The cached value is
            // what the wrapped DAO returned for that probe, so other fields of a later probe do
            // not affect a hit.
            Serializable key = createKey(referenceEntry);
            ReferenceEntry referenceEntryNew  = (ReferenceEntry) this.referenceEntryCache.get(key);
            if (referenceEntryNew == null) {
                referenceEntryNew = this.wrappedDAO.findByReference(referenceEntry);
                // A null result is not cached, so a reference that is not found is looked up again
                // on each call.
                if (referenceEntryNew != null) {
                    this.referenceEntryCache.put(key, referenceEntryNew);
                }
            }
            return referenceEntryNew;
        } else {
            return this.wrappedDAO.findByReference(referenceEntry);
        }
    }
    
    @Override
    public List<ReferenceEntry> findByReferencedURI(String url) throws StorageException
    {
        return this.wrappedDAO.findByReferencedURI(url);
    }

    @Override
    public List<ReferenceEntry> findByReferencingURI(String url) throws StorageException
    {
        return this.wrappedDAO.findByReferencingURI(url);
    }
    
    @Override
    public List<ReferenceEntry> findByURI(String url) throws StorageException
    {
        return this.wrappedDAO.findByURI(url);
    }
    
    @Override
    public String remove(ReferenceEntry referenceEntry)  throws StorageException
    {
        // The wrapped remove runs first, and its result is returned after the entry is
        // invalidated.
        String resultReference = this.wrappedDAO.remove(referenceEntry);
        this.invalidate("com.telmerex.storage.ReferenceEntry", createKey(referenceEntry));   
        return resultReference;
    }

    @Override
    public List<String> removeReferencedURI(String url) throws StorageException
    {
        // The entries are fetched before the delete because afterwards this query would return
        // nothing and their keys could not be built. Each one is then invalidated once the delete
        // has run.
        List<ReferenceEntry> removedEntries = this.wrappedDAO.findByReferencedURI(url);
        List<String> result = this.wrappedDAO.removeReferencedURI(url);
        for (ReferenceEntry entry : removedEntries) {
            this.invalidate("com.telmerex.storage.ReferenceEntry", createKey(entry));
        }
        return result;
    }


    @Override
    public List<String> removeReferencingURI(String url) throws StorageException
    {
        // Same pattern as removeReferencedURI, but selecting entries by their referencing URI.
        List<ReferenceEntry> removedEntries = this.wrappedDAO.findByReferencingURI(url);
        List<String> result = this.wrappedDAO.removeReferencingURI(url);
        for (ReferenceEntry entry : removedEntries) {
            this.invalidate("com.telmerex.storage.ReferenceEntry", createKey(entry));
        }
        return result;
    }
    
    private static Serializable createKey(ReferenceEntry referenceEntry)
    {
        // Both the lookup and every invalidation derive the key here, from publicationId,
        // referencedURI and referencingURI in that order. An entry in publication 3 therefore
        // always keys as (3, its referenced URI, its referencing URI), whichever method builds it.
        return createKey(referenceEntry.getPublicationId(), referenceEntry.getReferencedURI(), referenceEntry.getReferencingURI());
    } 
    
    private static Serializable createKey(int publicationId, String referencedURI, String referencingURI)
    {
        return KeyGenerator.createKey(publicationId, referencedURI, referencingURI);
    }

}
