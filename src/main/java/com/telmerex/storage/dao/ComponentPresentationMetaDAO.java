/*
 * Declares storage of component presentation metadata keyed by publication, component and
 * template, with finders by component, template, priority and output format. remove and store both
 * name findByPrimaryKey as their read, with types int, int, int and names publicationId,
 * componentId and templateId. remove also names store as its write, given only the read result.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;

import java.util.List;

public interface ComponentPresentationMetaDAO extends BaseDAO {
    @RemoveOperation(readOperation = "findByPrimaryKey", readParamTypes = {int.class, int.class, int.class}, neededParamNamesToRead = {"publicationId", "componentId", "templateId"}, writeOperation = "store", writeParamTypes = ComponentPresentationMeta.class, neededParamNamesToWrite = "#readResult")
    void remove(@ParameterMeta(name = "publicationId") int publicationId, @ParameterMeta(name = "componentId") int componentId, @ParameterMeta(name = "templateId") int templateId) throws StorageException;

    @WriteOperation(readOperation = "findByPrimaryKey", readParamTypes = {int.class, int.class, int.class}, neededParamNames = {"publicationId", "componentId", "templateId"})
    void store(@ParameterMeta(type = ParameterType.ENTITY) ComponentPresentationMeta componentPresentationMeta) throws StorageException;

    /**
     * Its three int parameters are the readParamTypes that remove and store list.
     */
    @ReadOperation
    ComponentPresentationMeta findByPrimaryKey(@ParameterMeta(name = "publicationId") int publicationId, int componentId, int templateId) throws StorageException;

    /**
     * findByComponent and findByTemplate each fix one part of the key and return a list.
     */
    @ReadOperation
    List<ComponentPresentationMeta> findByComponent(@ParameterMeta(name = "publicationId") int publicationId, int componentId) throws StorageException;

    @ReadOperation
    List<ComponentPresentationMeta> findByTemplate(@ParameterMeta(name = "publicationId") int publicationId, int templateId) throws StorageException;

    @ReadOperation
    List<ComponentPresentationMeta> findAll(@ParameterMeta(name = "publicationId") int publicationId) throws StorageException;

    /**
     * The priority lookups return one meta for a component within a publication: the highest, the
     * lowest, or the one with a given priority value.
     */
    @ReadOperation
    ComponentPresentationMeta getComponentPresentationWithHighestPriority(@ParameterMeta(name = "publicationId") int publicationId, int componentId) throws StorageException;

    @ReadOperation
    ComponentPresentationMeta getComponentPresentationWithLowestPriority(@ParameterMeta(name = "publicationId") int publicationId, int componentId) throws StorageException;

    @ReadOperation
    ComponentPresentationMeta getComponentPresentationWithPriority(@ParameterMeta(name = "publicationId") int publicationId, int componentId, int priority) throws StorageException;

    /**
     * Chooses among a component's presentations by output format string instead of priority.
     */
    @ReadOperation
    ComponentPresentationMeta getComponentPresentationWithOutputFormat(@ParameterMeta(name = "publicationId") int publicationId, int componentId, String outputFormat) throws StorageException;
}
