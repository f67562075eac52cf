package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.XSLTDAO;
import com.telmerex.storage.namespace.NamespaceLoader;

import java.io.Serializable;
import java.util.Collection;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Implementation of the {@link com.telmerex.storage.dao.XSLTDAO} interface which caches the
 * result of specific methods.
 * <p>
 * This implementation wraps a specific DAO implementation and uses the caching layer for
 * the following DAO methods:
 * </p>
 * <ul>
 * <li>{@link XSLTDAO#store(XSLTContent)}</li>
 * <li>{@link XSLTDAO#update(XSLTContent)}</li>
 * <li>{@link XSLTDAO#remove(int, int)}</li>
 * <li>{@link XSLTDAO#findByPrimaryKey(int, int)}</li>
 * </ul>
 * <strong>All other methods are forwarded to the wrapped DAO implementation,
 * without caching.</strong>
 */
@Component("CachedXSLTDAO")
@Scope("prototype")
public class CachedXSLTDAO
   extends CachedBaseDAO
   implements XSLTDAO {
    private final XSLTDAO wrappedDAO;
    /**
     * This cache name must match the string passed to invalidate below.
     */
    private final Cache xsltCache = CacheFactory.getInstance().getCache("com.telmerex.storage.XSLT");

    public CachedXSLTDAO(final BaseDAO wrappedDAO) {
        super(wrappedDAO);
        // Throws ClassCastException if the wrapped DAO does not implement XSLTDAO.
        this.wrappedDAO = (XSLTDAO) wrappedDAO;
    }

    /** {@inheritDoc} */
    @Override
    public void create(final XSLTContent xslt) throws StorageException {
        // Storage is written first. If that throws, the cached XSLT stays.
        this.wrappedDAO.create(xslt);
        invalidate("com.telmerex.storage.XSLT", createKey(xslt));
    }

    /** {@inheritDoc} */
    @Override
    public void store(final XSLTContent xslt) throws StorageException {
        this.wrappedDAO.store(xslt);
        invalidate("com.telmerex.storage.XSLT", createKey(xslt));
    }

    /** {@inheritDoc} */
    @Override
    public void remove(final int publicationId, final int xsltId) throws StorageException {
        // Only ids are passed in, so the key uses the current namespace id. The id is read before
        // the removal.
        final int namespaceId = NamespaceLoader.getInstance().getNamespaceId();
        this.wrappedDAO.remove(publicationId, xsltId);
        invalidate("com.telmerex.storage.XSLT", createKey(namespaceId, publicationId, xsltId));
    }

    /** {@inheritDoc} */
    @Override
    public void update(final XSLTContent xslt) throws StorageException {
        this.wrappedDAO.update(xslt);
        invalidate("com.telmerex.storage.XSLT", createKey(xslt));
    }

    /** {@inheritDoc} */
    @Override
    public XSLTContent findByPrimaryKey(final int publicationId, final int xsltId) throws StorageException {
        // The key uses the current namespace id. create, store and update build theirs from the
        // content's own namespace id, so they evict this entry only when the ids are equal.
        final int namespaceId = NamespaceLoader.getInstance().getNamespaceId();

        // Inside a transaction the cache is neither read nor filled.
        if (isNotInTransaction()) {
            final Serializable key = createKey(namespaceId, publicationId, xsltId);
            XSLTContent xslt = (XSLTContent) xsltCache.get(key);
            if (xslt == null) {
                xslt = wrappedDAO.findByPrimaryKey(publicationId, xsltId);
                // A null result is not cached, so a missing XSLT is queried again on every call.
                if (xslt != null) {
                    xsltCache.put(key, xslt);
                }
            }
            return xslt;
        }

        return wrappedDAO.findByPrimaryKey(publicationId, xsltId);
    }

    /** {@inheritDoc} */
    @Override
    public Collection<XSLTContent> findAll(final int publicationId) throws StorageException {
        return this.wrappedDAO.findAll(publicationId);
    }

    /**
     * Private helper method to generate a {@link Serializable} key containing contextual
     * information from the {@link XSLTContent} instance.
     *
     * @param xslt Is a {@link XSLTContent} entity containing the contextual information.
     * @return A key for this entity. The key will contain the namespace id, the publication id
     * and the xslt id of the {@link XSLTContent} instance.
     * @see #createKey(int, int, int)
     */
    private static Serializable createKey(final XSLTContent xslt) {
        return createKey(xslt.getNamespaceId(), xslt.getPublicationId(), xslt.getXsltId());
    }

    /**
     * Creates a key based on the contextual information from {@link XSLTContent}.
     *
     * @param namespaceId Contains the namespace id.
     * @param publicationId The publication id.
     * @param xsltId The xslt id.
     * @see #createKey(com.telmerex.storage.XSLTContent)
     */
    private static Serializable createKey(final int namespaceId, 
                                          final int publicationId, 
                                          final int xsltId) 
    {
        return KeyGenerator.createKey(namespaceId, publicationId, xsltId);
    }
}
