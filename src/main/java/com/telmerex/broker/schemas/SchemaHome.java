package com.telmerex.broker.schemas;

import com.telmerex.broker.StorageException;

/**
 * Interface for data access operations on schemas
 */
@Deprecated
public interface SchemaHome {
    /**
     * Finds a schema by its Publication id and schema id.
     * @param publicationId the Publication of the schema
     * @param schemaId the id of the schema
     * @return A Schema object, or null if no schema was found
     * @throws com.telmerex.broker.StorageException if the lookup fails
     */
    public Schema findByPrimaryKey(int publicationId, int schemaId) throws StorageException;

    /**
     * Updates a schema.
     * @param schema The schema to update in the back store
     * @throws com.telmerex.broker.StorageException if the update fails
     */
    public void update(Schema schema) throws StorageException;

    /**
     * Creates a new instance of the schema.
     * @return A SchemaImpl representing the instance
     * @throws com.telmerex.broker.StorageException if the creation fails
     */
    public SchemaImpl create() throws StorageException;

    /**
     * Creates a schema in the back store.
     * @param schema The schema to create in the back store.
     * @throws com.telmerex.broker.StorageException if the creation fails
     */
    public void create(Schema schema) throws StorageException;

    /**
     * Stores a schema.
     * @param schema The schema to store.
     * @throws StorageException if storing the schema fails.
     */
    public void store(Schema schema) throws StorageException;

    /**
     * Removes a schema from the back store
     * @param publicationId for the schema, or 0, if the schema is stored in global
     * @param schemaId the ID of the schema to remove 
     * @throws com.telmerex.broker.StorageException if the removal fails
     */
    public void remove(int publicationId, int schemaId) throws StorageException;
}
