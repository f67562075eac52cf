/*
 * Declares storage for link info records, each identified by publication, page, component,
 * template and component position. Single records are created and removed as entities.
 * removeByPage and storeByPage handle all links of one page as one list. Reads return one record
 * for the full key, or lists per page or per component.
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

/**
 * DAO interface for link info data.
 */
public interface LinkInfoDAO extends BaseDAO
{

	@WriteOperation(
		readOperation = "findByPrimaryKey",
		readParamTypes = { int.class, int.class, int.class, int.class, int.class },
		neededParamNames = { "publicationId", "pageId", "componentId", "templateId", "componentPosition" }
	)
	void create(@ParameterMeta(type = ParameterType.ENTITY) LinkInfo linkInfo) throws StorageException;

	/**
	 * The only argument here is the entity, so the five key names listed for the read are not
	 * ParameterMeta names of this method. The record read back goes to create rather than store.
	 */
	@RemoveOperation(
		readOperation = "findByPrimaryKey",
		readParamTypes = { int.class, int.class, int.class, int.class, int.class },
		writeOperation = "create",
		writeParamTypes = { LinkInfo.class },
		neededParamNamesToRead = { "publicationId", "pageId", "componentId", "templateId", "componentPosition" },
		neededParamNamesToWrite = { "#readResult" }
	)
	void remove(@ParameterMeta(type = ParameterType.ENTITY) LinkInfo linkInfo) throws StorageException;

	@ReadOperation
	LinkInfo findByPrimaryKey(@ParameterMeta(name = "publicationId") int publicationId,
							  int pageId,
							  int componentId,
							  int templateId,
							  int componentPosition) throws StorageException;

	@WriteOperation(
		readOperation = "findByPage",
		readParamTypes = { int.class, int.class, int.class },
		neededParamNames = { "namespaceId", "publicationId", "pageId" }
	)
	void storeByPage(@ParameterMeta(name = "publicationId") int publicationId,
					 @ParameterMeta(name = "pageId") int pageId,
					 String pageURL,
					 @ParameterMeta(type = ParameterType.ENTITY) List<LinkInfo> linkInfo) throws StorageException;

	/**
	 * The four write names line up with storeByPage's parameters. publicationId and pageId pass
	 * through, "#null" fills the pageURL slot, and "#readResult" supplies the list returned by
	 * findByPage.
	 */
	@RemoveOperation(
		readOperation = "findByPage",
		readParamTypes = { int.class, int.class },
		writeOperation = "storeByPage",
		writeParamTypes = { int.class, int.class, String.class, List.class },
		neededParamNamesToRead = { "publicationId", "pageId" },
		neededParamNamesToWrite = { "publicationId", "pageId", "#null", "#readResult" }
	)
	void removeByPage(@ParameterMeta(name = "publicationId") int publicationId,
					  @ParameterMeta(name = "pageId") int pageId) throws StorageException;

	@ReadOperation
	List<LinkInfo> findByPage(@ParameterMeta(name = "publicationId") int publicationId,
							  int pageId) throws StorageException;

	/**
	 * Takes no page id, so it collects a component's links within one publication regardless of
	 * page.
	 */
	@ReadOperation
	List<LinkInfo> findByComponent(@ParameterMeta(name = "publicationId") int publicationId,
								   int componentId) throws StorageException;
}
