/*
 * Declares storage of link info entries in two ways. Single entries are keyed by publication,
 * page, component, template and component position. A whole list can also be stored per page.
 * create and remove pair with findByPrimaryKey; storeByPage and removeByPage pair with findByPage
 * on publicationId and pageId.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;

import java.util.List;

public interface LinkInfoDAO extends BaseDAO {

    @WriteOperation(readOperation = "findByPrimaryKey", readParamTypes = {int.class, int.class, int.class, int.class, int.class}, neededParamNames = {"publicationId", "pageId", "componentId", "templateId", "componentPosition"})
    void create(@ParameterMeta(type = ParameterType.ENTITY) LinkInfo linkInfo) throws StorageException;

    @RemoveOperation(readOperation = "findByPrimaryKey", readParamTypes = {int.class, int.class, int.class, int.class, int.class}, neededParamNamesToRead = {"publicationId", "pageId", "componentId", "templateId", "componentPosition"}, writeOperation = "create", writeParamTypes = LinkInfo.class, neededParamNamesToWrite = "#readResult")
    void remove(@ParameterMeta(type = ParameterType.ENTITY) LinkInfo linkInfo) throws StorageException;

    /**
     * None of the five key parameters has a meta name, unlike the publicationId of findByPage and
     * findByComponent.
     */
    @ReadOperation
    public LinkInfo findByPrimaryKey(int publicationId, int pageId, int componentId, int templateId, int componentPosition) throws StorageException;

    /**
     * The whole list for a page is the entity; publicationId and pageId are named parameters, and
     * pageUrl is neither named nor part of the read key.
     */
    @WriteOperation(readOperation = "findByPage", readParamTypes = {int.class, int.class}, neededParamNames = {"publicationId", "pageId"})
    void storeByPage(@ParameterMeta(name = "publicationId") int publicationId, @ParameterMeta(name = "pageId") int pageId, String pageUrl,
                     @ParameterMeta(type = ParameterType.ENTITY) List<LinkInfo> linkInfos) throws StorageException;

    /**
     * The paired write is storeByPage, called with publicationId, pageId, the token #null in the
     * String pageUrl slot, and the read result in the List slot.
     */
    @RemoveOperation(readOperation = "findByPage", readParamTypes = {int.class, int.class}, neededParamNamesToRead = {"publicationId", "pageId"}, writeOperation = "storeByPage", writeParamTypes = {int.class, int.class, String.class, List.class}, neededParamNamesToWrite = {"publicationId", "pageId", "#null", "#readResult"})
    void removeByPage(@ParameterMeta(name = "publicationId") int publicationId, @ParameterMeta(name = "pageId") int pageId) throws StorageException;

    @ReadOperation
    public List<LinkInfo> findByPage(@ParameterMeta(name = "publicationId") int publicationId, int pageId) throws StorageException;

    /**
     * Finds by component instead of by page.
     */
    @ReadOperation
    public List<LinkInfo> findByComponent(@ParameterMeta(name = "publicationId") int publicationId, int componentId) throws StorageException;
}
