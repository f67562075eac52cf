package com.telmerex.broker.xslt;

import com.telmerex.broker.StorageException;

import java.util.Collection;

/**
 * Interface for data access on XSLTs.
 */
@Deprecated
public interface XSLTHome {
    /**
     * Finds an XSLT by its primary key.
     *
     * @param componentTemplateId ID of the template holding the XSLT
     * @param publicationId ID of the publication holding the template.
     * @return The found XSLT object or null, if no content was found.
     * @throws com.telmerex.broker.StorageException if the lookup fails
     */
    public XSLT findByPrimaryKey(int componentTemplateId, int publicationId) throws StorageException;

    /**
     * Finds all XSLTs from a specified publication.
     *
     * @param publicationId The publication to find the XSLTs for
     * @return A collection containing XSLT objects
     * @throws com.telmerex.broker.StorageException if the lookup fails
     */
    public Collection findAll(int publicationId) throws StorageException;

    /**
     * Updates an already existing XSLT object.
     *
     * @param xslt XSLT object to update
     * @throws com.telmerex.broker.StorageException if the update fails
     */
    public void update(XSLT xslt) throws StorageException;

    /**
     * Inserts new XSLT content.
     *
     * @param xslt The XSLT object holding the XSLT and other info to save to the backstore.
     * @throws com.telmerex.broker.StorageException if the creation fails
     */
    public void create(XSLT xslt) throws StorageException;

    /**
     * Stores an xslt. This either inserts a new XSLT or updates an existing one.
     * @param xslt The xslt to save.
     * @throws StorageException if saving the XSLT fails.
     */
    public void store(XSLT xslt) throws StorageException;

    /**
     * Removes an XSLT from the back store.
     *
     * @param componentTemplateId ID of the template holding the XSLT
     * @param publicationId ID of the publication holding the template.
     * @throws com.telmerex.broker.StorageException if the removal fails
     */
    public void remove(int componentTemplateId, int publicationId) throws StorageException;
}
