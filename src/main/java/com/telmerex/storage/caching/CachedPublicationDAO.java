/*
 * Wraps a PublicationDAO and caches only lookups by publication id, in one cache region, when
 * isNotInTransaction() holds. All other finders, which return lists by path, URL, key, property or
 * title, go straight to the wrapped DAO. Both removals and store delegate first and then
 * invalidate the entry keyed by the publication id. They use the same createKey helper as
 * findById, so both sides address the same entry.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.Publication;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.PublicationDAO;

import java.io.Serializable;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Caching-decorator for the {@link com.telmerex.storage.dao.PublicationDAO}.
 */
@Component("CachedPublicationDAO")
@Scope("prototype")
public class CachedPublicationDAO extends CachedBaseDAO implements PublicationDAO
{
    private final PublicationDAO wrappedDAO;
    private final Cache publicationEntryCache;
    
    public CachedPublicationDAO(BaseDAO wrappedDAO)
    {
        super(wrappedDAO);
        this.publicationEntryCache = CacheFactory.getInstance().getCache("com.telmerex.storage.publication");
        // The argument must also implement PublicationDAO, or this cast throws ClassCastException.
        this.wrappedDAO = (PublicationDAO)wrappedDAO;
    }

    @Override
    public List<Publication> findAll() throws StorageException{
        return this.wrappedDAO.findAll();
    }

    @Override
    public Publication findById(int publicationId) throws StorageException {
        if (isNotInTransaction()) {
            Serializable key = createKey(publicationId);
            Publication publication = (Publication) this.publicationEntryCache.get(key);
            // Null results are not cached, so lookups of unknown ids always reach the wrapped DAO.
            if (publication == null) {
                publication = this.wrappedDAO.findById(publicationId);
                if (publication != null) {
                    this.publicationEntryCache.put(key, publication);
                }
            }
            return publication;
        } else {
            // Inside a transaction the cache is bypassed for both reading and filling.
            return this.wrappedDAO.findById(publicationId);
        }
    }

    @Override
    public List<Publication> findByKey(String key) throws StorageException {      
        return this.wrappedDAO.findByKey(key);
    }

    @Override
    public List<Publication> findByMultimediaPath(String multimediaPath) throws StorageException {      
        return this.wrappedDAO.findByMultimediaPath(multimediaPath);
    }

    @Override
    public List<Publication> findByMultimediaUrl(String multimediaUrl) throws StorageException {      
        return this.wrappedDAO.findByMultimediaUrl(multimediaUrl);
    }

    @Override
    public List<Publication> findByProperty(String propertyName, String propertyValue) throws StorageException {      
        return this.wrappedDAO.findByProperty(propertyName, propertyValue);
    }

    @Override
    public List<Publication> findByPublicationPath(String publicationPath) throws StorageException {      
        return this.wrappedDAO.findByPublicationPath(publicationPath);
    }

    @Override
    public List<Publication> findByPublicationUrl(String publicationUrl) throws StorageException {      
        return this.wrappedDAO.findByPublicationUrl(publicationUrl);
    }

    @Override
    public List<Publication> findByTitle(String title) throws StorageException {      
        return this.wrappedDAO.findByTitle(title);
    }

    @Override
    public void remove(Publication publication) throws StorageException {
        this.wrappedDAO.remove(publication);
        // The key comes from publication.getId(), so it matches the findById entry for the id the
        // object carries when passed in.
        invalidate("com.telmerex.storage.publication", createKey(publication.getId()));    
    }

    @Override
    public void remove(int publicationId) throws StorageException {      
        this.wrappedDAO.remove(publicationId);
        invalidate("com.telmerex.storage.publication", createKey(publicationId));
    }

    @Override
    public void store(Publication publication) throws StorageException
    {
        this.wrappedDAO.store(publication);
        // Invalidation follows the write, so if store throws, no invalidation is requested.
        invalidate("com.telmerex.storage.publication", createKey(publication.getId()));
    }

    /**
     * findById and every invalidation go through this helper, so one publication id always maps to
     * one key.
     */
    private static Serializable createKey(int publicationId)
    {
        return KeyGenerator.createKey(publicationId);
    } 
}
