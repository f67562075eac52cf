package com.telmerex.meta;

/**
 * The SchemaMeta interface represents the metadata associated with a schema.
 *
 */
public interface SchemaMeta {
    /**
     * Gets the schema ID
     * @return the schema ID
     */
    int getSchemaId();

    /**
     * Gets the Publication ID
     * @return the publication ID
     */
    int getPublicationId();

    /**
     * Gets the title associated with the schema
     * @return the title of the schema
     */
    String getTitle();
}
