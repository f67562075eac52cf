package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;

import java.util.Collection;

/**
 * DAO Interface for <code>XSLTContent</code>.
 */
public interface XSLTDAO extends BaseDAO {
    /**
     * Find a persisted XSLT template.
     * @param publicationId Identifies the publication to which the content template belongs to.
     * @param xsltId Identifies the XSLT template.
     * @return The XSLT template, null if none found.
     * @throws StorageException Storage specific exception.
     */
    public XSLTContent findByPrimaryKey(int publicationId, int xsltId) throws StorageException;
    /**
     * Find all persisted XSLT templates.
     * @param publicationId Identifies the publication to find XSLT templates for.
     * @return The XSLT templates
     * @throws StorageException Storage specific exception.
     */
    public Collection<XSLTContent> findAll(int publicationId) throws StorageException;
    /**
     * Update a persisted XSLT template.
     * @param entity Content entity to update.
     * @throws StorageException Storage specific exception.
     */
    @WriteOperation(readOperation="findByPrimaryKey", readParamTypes={int.class, int.class}, neededParamNames={"publicationId", "xsltId"})
    public void update(@ParameterMeta(type=ParameterType.ENTITY) XSLTContent entity) throws StorageException;
    /**
     * Create a persisted XSLT template.
     * @param entity Content entity to create.
     * @throws StorageException Storage specific exception.
     */
    @WriteOperation(readOperation="findByPrimaryKey", readParamTypes={int.class, int.class}, neededParamNames={"publicationId", "xsltId"})
    public void create(@ParameterMeta(type=ParameterType.ENTITY) XSLTContent entity) throws StorageException;

    /**
     * Stores the version of content entity.
     * @param entity Content entity to store.
     * @throws StorageException Storage specific exception.
     */
    @WriteOperation(readOperation="findByPrimaryKey", readParamTypes={int.class, int.class}, neededParamNames={"publicationId", "xsltId"})
    public void store(@ParameterMeta(type=ParameterType.ENTITY) XSLTContent entity) throws StorageException;
    /**
     * Remove an XSLT template from the storage.
     * @param publicationId Identifies the publication to which the content template belongs to.
     * @param xsltId Identifies the XSLT template to remove.
     * @throws StorageException Storage specific exception.
     */
    @RemoveOperation(readOperation="findByPrimaryKey", readParamTypes={int.class, int.class}, neededParamNamesToRead={"publicationId", "xsltId"},
                     writeOperation="store", writeParamTypes={XSLTContent.class}, neededParamNamesToWrite={"#readResult"})
    public void remove(@ParameterMeta(name="publicationId") int publicationId, @ParameterMeta(name="xsltId") int xsltId) throws StorageException;
}
