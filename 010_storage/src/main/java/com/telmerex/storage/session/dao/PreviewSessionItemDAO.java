/*
 * Declares storage operations for session items, each identified by the triple of session id,
 * object key and instance name; lookup and single removal take the full triple, while bulk
 * removal, listing and counting narrow by session alone or by session and instance.
 */
package com.telmerex.storage.session.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.session.model.PreviewSessionItem;

import java.util.List;

public interface PreviewSessionItemDAO extends BaseDAO
{
    String NO_PATH_SET = "NONE";

    PreviewSessionItem store(PreviewSessionItem previewSessionItem) throws StorageException;

    PreviewSessionItem findByPrimaryKey(String previewSessionId, String previewSessionObjectKey,
                                        String instanceName) throws StorageException;

    List<PreviewSessionItem> findBySessionId(String previewSessionId) throws StorageException;

    PreviewSessionItem update(PreviewSessionItem previewSessionItem) throws StorageException;

    void remove(String previewSessionId, String previewSessionObjectKey, String instanceName) throws StorageException;

    /**
     * Returns an int count from the bulk removal, unlike the single remove.
     */
    int removeItems(String previewSessionId, String instanceName) throws StorageException;

    long getNoOfItemsForSessionId(String previewSessionId) throws StorageException;
}
