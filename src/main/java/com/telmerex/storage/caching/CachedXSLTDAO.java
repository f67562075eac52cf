package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.XSLTDAO;

import java.io.Serializable;
import java.util.Collection;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 *
 * Cached variant of the <code>XSLTDAO</code> interface
 *
 */
@Component("CachedXSLTDAO")
@Scope("prototype")
public class CachedXSLTDAO extends CachedBaseDAO implements XSLTDAO {

    /**
     * Reference to the wrapped version of the DAO with the actual implementation.
     */
    private final XSLTDAO wrappedDAO;

    /**
     * Reference to the xslt cache region.
     */
    private final Cache xsltCache;

    /**
     * Creates a new <code>CachedXSLTDAO</code>.
     *
     * @param wrappedDAO the actual DAO to wrap
     * @throws ClassCastException wrappedDAO is not an instance of
     *                                  XSLTDAO.
     */
    public CachedXSLTDAO(BaseDAO wrappedDAO) {
        super(wrappedDAO);
        // This region name must match the literal passed to invalidate in every write method, or
        // cached entries outlive their writes.
        this.xsltCache = CacheFactory.getInstance().getCache("com.telmerex.storage.XSLT");
        this.wrappedDAO = (XSLTDAO) wrappedDAO;
    }

    @Override
    public void create(XSLTContent xslt) throws StorageException {
        wrappedDAO.create(xslt);
        // The write runs first, so if it throws StorageException the cached entry is left as it
        // was.
        this.invalidate("com.telmerex.storage.XSLT", createKey(xslt));
    }

    @Override
    public void store(XSLTContent xslt) throws StorageException {
        wrappedDAO.store(xslt);
        this.invalidate("com.telmerex.storage.XSLT", createKey(xslt));
    }

    @Override
    public void remove(int publicationId, int xsltId) throws StorageException {
        wrappedDAO.remove(publicationId, xsltId);
        this.invalidate("com.telmerex.storage.XSLT", createKey(publicationId, xsltId));
    }


    @Override
    public void update(XSLTContent xslt) throws StorageException {
        wrappedDAO.update(xslt);
        this.invalidate("com.telmerex.storage.XSLT", createKey(xslt));
    }

    @Override
    public XSLTContent findByPrimaryKey(int publicationId, int xsltId) throws StorageException {
        // Inside a transaction the cache is neither read nor filled, so this path always goes to
        // the wrapped DAO.
        if (isNotInTransaction()) {
            Serializable key = createKey(publicationId, xsltId);
            XSLTContent xslt = (XSLTContent) xsltCache.get(key);
            if (xslt == null) {
                xslt = wrappedDAO.findByPrimaryKey(publicationId, xsltId);
                // Only found XSLTs are cached, so a missing one is looked up again on every call.
                if (xslt != null) {
                    xsltCache.put(key, xslt);
                }
            }
            return xslt;
        }
        return wrappedDAO.findByPrimaryKey(publicationId, xsltId);
    }

    @Override
    public Collection<XSLTContent> findAll(int publicationId) throws StorageException {
        // Collection results are never cached and always come from the wrapped DAO.
        return wrappedDAO.findAll(publicationId);
    }

    /**
     * Builds the same key as findByPrimaryKey so that create, store and update drop exactly the
     * entry that reads put.
     */
    private static Serializable createKey(XSLTContent xslt) {
        return createKey(xslt.getPublicationId(), xslt.getXsltId());
    }

    /**
     * Creates the primary key for the cache.
     *
     * @param publicationId the publication id of the xslt to cache
     * @param xsltId  the id of the xslt to cache
     * @return the cache key.
     */
    private static Serializable createKey(int publicationId, int xsltId) {
        return KeyGenerator.createKey(publicationId, xsltId);
    }
}
