/*
 * Wraps a BinaryContentDAO with a read-through cache in the region
 * com.telmerex.storage.BinaryContent, keyed by publication id, binary id and normalized variant
 * id. Writes go to the wrapped DAO first and then invalidate the matching key, which CachedBaseDAO
 * defers until commit when the thread is inside a transaction. Lookups by primary key use the
 * cache only outside a transaction, and findAll always goes straight to the wrapped DAO.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.util.BinaryVariantUtils;

import java.io.Serializable;
import java.util.Collection;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Caching layer for {@link BinaryContent} objects
 *
 */
@Component("CachedBinaryContentDAO")
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class CachedBinaryContentDAO extends CachedBaseDAO implements BinaryContentDAO {

    /**
     * Shadows the inherited field with a typed copy; the constructor's cast throws
     * ClassCastException if the wrapped DAO is not a BinaryContentDAO.
     */
    private final BinaryContentDAO wrappedDAO;
    private final Cache binaryContentCache;

    public CachedBinaryContentDAO(BaseDAO wrappedDAO) {
        super(wrappedDAO);
        this.wrappedDAO = (BinaryContentDAO) wrappedDAO;
        this.binaryContentCache = CacheFactory.getInstance().getCache("com.telmerex.storage.BinaryContent");
    }

    @Override
    public void create(BinaryContent binaryContent, String relativePath) throws StorageException {
        wrappedDAO.create(binaryContent, relativePath);
        // The key is built only after the write succeeds; if the wrapped create throws, nothing is
        // invalidated.
        Serializable binaryContentKey = createKey(binaryContent);
        invalidate("com.telmerex.storage.BinaryContent", binaryContentKey);
    }

    @Override
    public void update(BinaryContent binaryContent, String originalRelativePath, String newRelativePath) throws StorageException {
        wrappedDAO.update(binaryContent, originalRelativePath, newRelativePath);
        invalidate("com.telmerex.storage.BinaryContent", createKey(binaryContent));
    }

    @Override
    public void remove(int publicationId, int binaryId, String variantId, String relativePath) throws StorageException {
        wrappedDAO.remove(publicationId, binaryId, variantId, relativePath);
        invalidate("com.telmerex.storage.BinaryContent", createKey(publicationId, binaryId, variantId));
    }

    @Override
    public BinaryContent findByPrimaryKey(int publicationId, int binaryId, String variantId) throws StorageException {
        // Inside a transaction the cache is neither read nor filled, so data seen by the
        // transaction never enters the shared cache.
        if (isNotInTransaction()) {
            Serializable key = createKey(publicationId, binaryId, variantId);
            BinaryContent binaryContent = (BinaryContent) binaryContentCache.get(key);
            if (binaryContent == null) {
                binaryContent = wrappedDAO.findByPrimaryKey(publicationId, binaryId, variantId);
                // A null result is not cached, so a missing binary is queried from the wrapped DAO
                // on every call.
                if (binaryContent != null) {
                    binaryContentCache.put(key, binaryContent);
                }
            }
            return binaryContent;
        }
        return wrappedDAO.findByPrimaryKey(publicationId, binaryId, variantId);
    }

    @Override
    public Collection<BinaryContent> findAll(int publicationId) throws StorageException {
        return wrappedDAO.findAll(publicationId);
    }

    private static Serializable createKey(BinaryContent binaryContent) {
        return createKey(binaryContent.getPublicationId(), binaryContent.getBinaryId(), binaryContent.getVariantId());
    }

    private static Serializable createKey(int publicationId, int binaryId, String variantId) {
        // Both the read path and the invalidation path go through this normalization, so they
        // build identical keys for the same variant.
        String normalizedVariantId = BinaryVariantUtils.normalizeVariantId(variantId);
        return KeyGenerator.createKey(publicationId, binaryId, normalizedVariantId);
    }
}
