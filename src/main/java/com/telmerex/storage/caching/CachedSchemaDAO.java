package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.Schema;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.SchemaDAO;

import java.io.Serializable;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 *
 * Cached variant of the <code>SchemaDAO</code> interface
 *
 */
@Component("CachedSchemaDAO")
@Scope("prototype")
public class CachedSchemaDAO extends CachedBaseDAO implements SchemaDAO {

    /**
     * Reference to the wrapped version of the DAO with the actual implementation.
     */
    private final SchemaDAO wrappedDAO;

    /**
     * Reference to the schema cache region.
     */
    private final Cache schemaCache;

    /**
     * Creates a new <code>CachedSchemaDAO</code>.
     *
     * @param wrappedDAO the actual DAO to wrap
     * @throws ClassCastException wrappedDAO is not an instance of <code>SchemaDAO</code>.
     */
    public CachedSchemaDAO(BaseDAO wrappedDAO) {
        // The cast follows super, so a wrapped DAO that is not a SchemaDAO fails construction here
        // with ClassCastException.
        super(wrappedDAO);
        this.schemaCache = CacheFactory.getInstance().getCache(Schema.class.getCanonicalName());
        this.wrappedDAO = (SchemaDAO) wrappedDAO;
    }

    @Override
    public Schema findByPrimaryKey(int publicationId, int schemaId) throws StorageException {
        // Inside a transaction the cache is neither read nor filled, so this path always goes to
        // the wrapped DAO.
        if (isNotInTransaction()) {
            Serializable key = createKey(publicationId, schemaId);
            Schema schema = (Schema) schemaCache.get(key);
            if (schema == null) {
                schema = wrappedDAO.findByPrimaryKey(publicationId, schemaId);
                // Only found schemas are cached, so a missing schema is looked up again on every
                // call.
                if (schema != null) {
                    schemaCache.put(key, schema);
                }
            }
            return schema;
        }
        return wrappedDAO.findByPrimaryKey(publicationId, schemaId);
    }

    /**
     * List results are never cached and always come from the wrapped DAO.
     */
    @Override
    public List<Schema> findByPublicationId(int publicationId) throws StorageException {
        return wrappedDAO.findByPublicationId(publicationId);
    }

    @Override
    public List<Schema> findAll() throws StorageException {
        return wrappedDAO.findAll();
    }

    /**
     * Any item that is not a Schema throws ClassCastException; delegating to remove(int, int)
     * keeps the cache invalidation in one place.
     */
    public <T> void remove(T itemToRemove) throws StorageException {
        int pubId = ((Schema) itemToRemove).getPublicationId();
        int templateId = ((Schema) itemToRemove).getSchemaId();
        this.remove(pubId, templateId);
    }

    @Override
    public void remove(int publicationId, int schemaId) throws StorageException {
        // The write runs first, so if it throws StorageException the cached entry is left as it
        // was.
        wrappedDAO.remove(publicationId, schemaId);
        this.invalidate(Schema.class.getCanonicalName(), createKey(publicationId, schemaId));
    }

    @Override
    public void store(Schema schema) throws StorageException {
        wrappedDAO.store(schema);
        Serializable pk = createKey(schema);
        this.invalidate(Schema.class.getCanonicalName(),pk);
    }

    @Override
    public void update(Schema schema) throws StorageException {
        wrappedDAO.update(schema);
        Serializable pk = createKey(schema);
        this.invalidate(Schema.class.getCanonicalName(),pk);
    }

    /**
     * Builds the same key as findByPrimaryKey so that writes drop exactly the entry that reads
     * put.
     */
    private static Serializable createKey(Schema schema) {
        return createKey(schema.getPublicationId(), schema.getSchemaId());
    }

    /**
     * Creates the primary key for the cache.
     *
     * @param publicationId the publication id of the schema to cache
     * @param schemaId  the id of the schema to cache
     * @return the cache key.
     */
    private static Serializable createKey(int publicationId, int schemaId) {
        return KeyGenerator.createKey(publicationId, schemaId);
    }
}
