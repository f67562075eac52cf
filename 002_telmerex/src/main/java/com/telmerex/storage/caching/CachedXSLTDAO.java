/*
 * Wraps an XSLT DAO and caches findByPrimaryKey results in the XSLT cache under a (publication,
 * XSLT id) key when not in a transaction. The four write methods delegate first and then
 * invalidate that same key. The key comes from the two createKey helpers so that reads and
 * invalidations agree. findAll is never cached.
 */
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

public class CachedXSLTDAO extends CachedBaseDAO implements XSLTDAO {

    private final XSLTDAO wrappedDAO;
    private final Cache xsltCache = CacheFactory.getInstance().getCache("com.telmerex.storage.XSLT");

    public CachedXSLTDAO(BaseDAO wrappedDAO) {
        super(wrappedDAO);
        // This is the same object passed to super, cast once; construction fails with
        // ClassCastException if it is not an XSLTDAO.
        this.wrappedDAO = (XSLTDAO) wrappedDAO;
    }

    @Override
    public void create(XSLTContent xslt) throws StorageException {
        this.wrappedDAO.create(xslt);
        invalidate("com.telmerex.storage.XSLT", createKey(xslt));
    }

    @Override
    public void store(XSLTContent xslt) throws StorageException {
        this.wrappedDAO.store(xslt);
        invalidate("com.telmerex.storage.XSLT", createKey(xslt));
    }

    @Override
    public void remove(int publicationId, int xsltId) throws StorageException {
        this.wrappedDAO.remove(publicationId, xsltId);
        invalidate("com.telmerex.storage.XSLT", createKey(publicationId, xsltId));
    }

    @Override
    public void update(XSLTContent xslt) throws StorageException {
        this.wrappedDAO.update(xslt);
        invalidate("com.telmerex.storage.XSLT", createKey(xslt));
    }

    @Override
    public XSLTContent findByPrimaryKey(int publicationId, int xsltId) throws StorageException {
        if (isNotInTransaction()) {
            Serializable key = createKey(publicationId, xsltId);
            XSLTContent xslt = (XSLTContent) xsltCache.get(key);
            if (xslt == null) {
                xslt = this.wrappedDAO.findByPrimaryKey(publicationId, xsltId);
                // Missing XSLTs are not cached, so a lookup for an absent id reaches the wrapped
                // DAO on every call.
                if (xslt != null) {
                    xsltCache.put(key, xslt);
                }
            }
            return xslt;
        } else {
            return wrappedDAO.findByPrimaryKey(publicationId, xsltId);
        }
    }

    @Override
    public Collection<XSLTContent> findAll(int publicationId) throws StorageException {
        return this.wrappedDAO.findAll(publicationId);
    }

    private static Serializable createKey(XSLTContent xslt) {
        // This delegates to the int overload, so a key built from an XSLTContent matches the key
        // that findByPrimaryKey and remove build from raw ids.
        return createKey(xslt.getPublicationId(), xslt.getXsltId());
    }

    private static Serializable createKey(int publicationId, int xsltId) {
        return KeyGenerator.createKey(publicationId, xsltId);
    }

}
