/*
 * Maps schema records to XML files in a "schemas" folder under a per-publication storage location
 * supplied by the base class. A key lookup builds the file path, reads the whole file as text and
 * wraps it in a Schema stamped with the namespace, publication and schema ids. Store and remove
 * pass a relative path to the base class, while the listing operations are not backed by the file
 * system and return empty lists.
 */
package com.telmerex.storage.filesystem;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.Schema;
import com.telmerex.storage.dao.SchemaDAO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SchemaDAO implementation for the FileSystem.
 *
 */
public class FSSchemaDAO extends FSBaseDAO implements SchemaDAO {

    private static final Logger LOG = LoggerFactory.getLogger(FSSchemaDAO.class);
    private static final String FILE_EXTENSION = ".xml";

    /**
     * Folder name where the Schema files will be stored
     */
    private static final String DEFAULT_FOLDER_NAME = "schemas";

    public FSSchemaDAO(String storageId, String storageName,
                       File storageLocation,
                       FSEntityManager entityManager) {
        super(storageId, storageName, storageLocation, entityManager);
    }

    public FSSchemaDAO(String storageId, String storageName, File storageLocation) {
        super(storageId, storageName, storageLocation);
    }

    @Override
    public Schema findByPrimaryKey(int publicationId, int schemaId) throws StorageException {
        Schema schema = null;

        File schemaFile = getFile(publicationId, schemaId);

        // getFile already returns null for a missing file, and this check also covers a file gone
        // since then; either way the method returns null rather than throwing.
        if ((schemaFile != null) && schemaFile.exists()) {
            try {
                // readFile holds a file lock while reading and decodes the bytes with the platform
                // default charset.
                String content = FileUtils.readFile(schemaFile.toPath());
                schema = new Schema();
                schema.setNamespaceId(getNamespaceId());
                schema.setPublicationId(publicationId);
                schema.setSchemaId(schemaId);
                schema.setSchemaContent(content);
            } catch (IOException e) {
                // Read failures are wrapped so callers only handle StorageException.
                throw new StorageException("Error reading Schema file " + schemaFile.getAbsolutePath(), e);
            }
        }

        return schema;
    }

    @Override
    public List<Schema> findByPublicationId(int publicationId) throws StorageException {
        // Always logs at error level and returns a new empty list, whatever the publication id.
        LOG.error("Schema findByPublicationId on FS not supported");
        return new ArrayList<Schema>();
    }

    @Override
    public List<Schema> findAll() throws StorageException {
        LOG.error("Schema findAll on FS not supported");
        return new ArrayList<Schema>();
    }

    @Override
    public void remove(int publicationId, int schemaId) throws StorageException {
        // For schemaId 42 with '/' as separator this gives "schemas/42.xml", the same path store
        // and getFile use.
        String relativePath = DEFAULT_FOLDER_NAME + File.separatorChar + schemaId + FILE_EXTENSION;
        super.remove(publicationId, relativePath);
    }

    @Override
    public void store(Schema schema) throws StorageException {
        String relativePath = DEFAULT_FOLDER_NAME + File.separatorChar + schema.getSchemaId() + FILE_EXTENSION;
        super.persist(schema.getSchemaContent(), schema.getPublicationId(), relativePath);
    }

    @Override
    public void update(Schema schema) throws StorageException {
        // Update has the same effect as store, with no check that the schema already exists.
        this.store(schema);
    }

    // HELPER METHODS

    protected File getFile(int publicationId, int schemaId) throws StorageException {
        // Resolves the schema file under the publication's schemas folder, returning null when it
        // does not exist.
        File rootStorageFolder = getStorageLocation(publicationId);

        // First open folder for Schemas
        File storageFolder = new File(rootStorageFolder, DEFAULT_FOLDER_NAME);
        LOG.debug("Looking for schema in storage folder: " + storageFolder.toString());

        File file = new File(storageFolder, schemaId + FILE_EXTENSION);
        if (file.exists()) {
            LOG.debug("There was an schema file found in: " + storageFolder + " for id: " + schemaId);
            return file;
        }

        LOG.debug("No schema  file found with namespaceId/publicationId/schemaId: " +
                getNamespaceId() + " / " + publicationId + " / " +
                schemaId);
        return null;
    }


}
