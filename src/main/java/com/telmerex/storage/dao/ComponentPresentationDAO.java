/*
 * Declares create, update, remove and lookup of component presentations, where every write or
 * removal is keyed by publication, component, template and presentation type. The annotations on
 * each write and remove name getComponentPresentation as the matching read, with its four
 * parameter types and the names needed to call it. Both removes also name create as the write, fed
 * the read result and the presentation type. Remove comes in two forms, one taking the entity and
 * one taking the four key values.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

import java.util.Collection;

public interface ComponentPresentationDAO extends BaseDAO {

    /**
     * componentPresentationType is passed and named beside the entity because it is one of the
     * four needed names; the other three are not parameters of this method.
     */
    @WriteOperation(readOperation = "getComponentPresentation", readParamTypes = {int.class, int.class, int.class, ComponentPresentationTypeEnum.class}, neededParamNames = {"publicationId", "componentId", "templateId", "componentPresentationType"})
    void create(@ParameterMeta(type = ParameterType.ENTITY) ComponentPresentation componentPresentation, @ParameterMeta(name = "componentPresentationType") ComponentPresentationTypeEnum componentPresentationType) throws StorageException;

    @WriteOperation(readOperation = "getComponentPresentation", readParamTypes = {int.class, int.class, int.class, ComponentPresentationTypeEnum.class}, neededParamNames = {"publicationId", "componentId", "templateId", "componentPresentationType"})
    void update(@ParameterMeta(type = ParameterType.ENTITY) ComponentPresentation componentPresentation, @ParameterMeta(name = "componentPresentationType") ComponentPresentationTypeEnum componentPresentationType) throws StorageException;

    @RemoveOperation(readOperation = "getComponentPresentation", readParamTypes = {int.class, int.class, int.class, ComponentPresentationTypeEnum.class}, neededParamNamesToRead = {"publicationId", "componentId", "templateId", "componentPresentationType"}, writeOperation = "create", writeParamTypes = {ComponentPresentation.class, ComponentPresentationTypeEnum.class}, neededParamNamesToWrite = {"#readResult", "componentPresentationType"})
    void remove(@ParameterMeta(type = ParameterType.ENTITY) ComponentPresentation componentPresentation, @ParameterMeta(name = "componentPresentationType") ComponentPresentationTypeEnum componentPresentationType) throws StorageException;

    /**
     * Only pubId has a meta name, publicationId; componentId, templateId and the type are plain
     * parameters.
     */
    @ReadOperation
    public ComponentPresentation getComponentPresentation(@ParameterMeta(name = "publicationId") int pubId, int componentId, int templateId, ComponentPresentationTypeEnum componentPresentationType) throws StorageException;

    /**
     * Lists by component and presentation type without a templateId.
     */
    @ReadOperation
    public Collection<ComponentPresentation> findAll(@ParameterMeta(name = "publicationId") int publicationId, int componentId, ComponentPresentationTypeEnum componentPresentationType) throws StorageException;

    /**
     * The short Java names compId and tempId carry the meta names componentId and templateId,
     * matching neededParamNamesToRead; this overload carries the same annotation as the entity
     * remove and differs only in its arguments.
     */
    @RemoveOperation(readOperation = "getComponentPresentation", readParamTypes = {int.class, int.class, int.class, ComponentPresentationTypeEnum.class}, neededParamNamesToRead = {"publicationId", "componentId", "templateId", "componentPresentationType"}, writeOperation = "create", writeParamTypes = {ComponentPresentation.class, ComponentPresentationTypeEnum.class}, neededParamNamesToWrite = {"#readResult", "componentPresentationType"})
    void remove(@ParameterMeta(name = "publicationId") int pubId, @ParameterMeta(name = "componentId") int compId, @ParameterMeta(name = "templateId") int tempId, @ParameterMeta(name = "componentPresentationType") ComponentPresentationTypeEnum componentPresentationType) throws StorageException;

}
