/*
 * Declares storage operations for rows that pair a session with a publication id under a generated
 * int key; unlike the other two session DAO interfaces it does not extend BaseDAO.
 */
package com.telmerex.storage.session.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.session.model.PreviewSessionPublicationMapping;

import java.util.List;

public interface PreviewSessionPublicationMappingDAO {
    PreviewSessionPublicationMapping store(PreviewSessionPublicationMapping previewSessionPublicationMapping) throws StorageException;

    PreviewSessionPublicationMapping findByPrimaryKey(int previewPublicationId) throws StorageException;

    List<PreviewSessionPublicationMapping> findBySessionId(String previewSessionId) throws StorageException;

    PreviewSessionPublicationMapping update(PreviewSessionPublicationMapping previewSessionPublicationMapping) throws StorageException;

    /**
     * The String overload works per session and the int overload per mapping id, so the argument's
     * type decides how many rows go.
     */
    void remove(String previewSessionId) throws StorageException;

    void remove(int previewPublicationId) throws StorageException;
}
