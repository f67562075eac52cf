/*
 * Wraps another SchemaDAO and caches single-schema lookups by primary key, keyed on namespace id,
 * publication id and schema id. Outside a transaction, findByPrimaryKey reads the cache and fills
 * it on a miss with non-null results; inside one it goes straight to the wrapped DAO. remove,
 * store and update write through the wrapped DAO first. They then invalidate that schema's key
 * under Schema's class name, the same name the cache field is obtained under. List queries are
 * forwarded uncached.
 */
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
 * The implementation of the {@link com.telmerex.storage.dao.SchemaDAO} interface for the 'onDemand'
 * storage mechanism.
 * <p>
 * This specific implementation wraps a specific DAO implementation and uses a caching layer around
 * the following methods:
 * </p>
 * <ul>
 * <li>{@link SchemaDAO#findByPrimaryKey(int, int)}</li>
 * </ul>
 * <strong>All other methods are forwarded to the wrapped DAO implementation, without any caching.</strong>
 */
@Component("CachedSchemaDAO")
@Scope("prototype")
public class CachedSchemaDAO
    extends CachedBaseDAO
    implements SchemaDAO
{
    private final SchemaDAO wrappedDAO;
    private final Cache schemaCache = CacheFactory.getInstance().getCache(Schema.class.getName());


    public CachedSchemaDAO(final BaseDAO wrappedDAO) {
        super(wrappedDAO);

        // Throws ClassCastException if the wrapped DAO is not a SchemaDAO.
        this.wrappedDAO = (SchemaDAO) wrappedDAO;
    }

    /** {@inheritDoc} */
    @Override
    public Schema findByPrimaryKey(final int publicationId, final int schemaId) throws StorageException {
        if (isNotInTransaction()) {
            // The namespace part comes from the inherited getNamespaceId, since only the
            // publication and schema ids are passed in.
            final Serializable key = createKey(getNamespaceId(), publicationId, schemaId);
            Schema schema = (Schema) schemaCache.get(key);
            if (schema == null) {
                schema = wrappedDAO.findByPrimaryKey(publicationId, schemaId);
                // Absent schemas are not cached, so each lookup of a missing id reaches the
                // wrapped DAO.
                if (schema != null) {
                    schemaCache.put(key, schema);
                }
            }

            return schema;
        }

        return wrappedDAO.findByPrimaryKey(publicationId, schemaId);
    }

    /** {@inheritDoc} */
    @Override
    public List<Schema> findByPublicationId(final int publicationId) throws StorageException {
        return wrappedDAO.findByPublicationId(publicationId);
    }

    /** {@inheritDoc} */
    @Override
    public List<Schema> findAll() throws StorageException {
        return wrappedDAO.findAll();
    }

    /** {@inheritDoc} */
    public <T> void remove(final T itemToRemove) throws StorageException {
        // Any argument that is not a Schema fails here with ClassCastException; the ids are then
        // handed to the two-argument remove, which does both the delete and the invalidation.
        final int publicationId = ((Schema) itemToRemove).getPublicationId();
        final int schemaId = ((Schema) itemToRemove).getSchemaId();
        remove(publicationId, schemaId);
    }

    /** {@inheritDoc} */
    @Override
    public void remove(final int publicationId, final int schemaId) throws StorageException {
        wrappedDAO.remove(publicationId, schemaId);
        // Here the key's namespace comes from getNamespaceId(), while store and update take it
        // from the schema itself; both must yield the same number for the invalidation to hit the
        // entry findByPrimaryKey stored.
        invalidate(Schema.class.getName(), createKey(getNamespaceId(), publicationId, schemaId));
    }

    /** {@inheritDoc} */
    @Override
    public void store(final Schema schema) throws StorageException {
        wrappedDAO.store(schema);

        // For a schema with namespace 1, publication 5 and schema id 12, this is the same key that
        // findByPrimaryKey(5, 12) builds when getNamespaceId() returns 1.
        final Serializable schemaKey = createKey(schema);
        invalidate(Schema.class.getName(), schemaKey);
    }

    /** {@inheritDoc} */
    @Override
    public void update(final Schema schema) throws StorageException {
        wrappedDAO.update(schema);

        final Serializable schemaKey = createKey(schema);
        invalidate(Schema.class.getName(), schemaKey);
    }

    private static Serializable createKey(final Schema schema) {
        return createKey(schema.getNamespaceId(),
                schema.getPublicationId(),
                schema.getSchemaId());
    }

    private static Serializable createKey(final int namespaceId,
                                          final int publicationId,
                                          final int schemaId) {
        return KeyGenerator.createKey(namespaceId,
                publicationId,
                schemaId);
    }
}
