/*
 * JPA-backed store for session-to-publication mappings. Each method builds a JPQL string with
 * named parameters and passes it to an inherited JPABaseDAO helper, while store and update hand
 * the whole entity to the base create and update. Mappings are addressed either one at a time by
 * their generated sessionPublicationId or as a group by previewSessionId, which is why remove is
 * overloaded on int and String.
 */
package com.telmerex.storage.session.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.persistence.JPABaseDAO;
import com.telmerex.storage.session.dao.PreviewSessionPublicationMappingDAO;
import com.telmerex.storage.session.model.PreviewSessionPublicationMapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean its own instance.
 */
@Component("JPAPreviewSessionPublicationMappingDAO")
@Scope("prototype")
public class JPAPreviewSessionPublicationMappingDAO extends JPABaseDAO implements PreviewSessionPublicationMappingDAO {
    private final Logger log = LoggerFactory.getLogger(JPAPreviewSessionPublicationMappingDAO.class);

    public JPAPreviewSessionPublicationMappingDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    public JPAPreviewSessionPublicationMappingDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    @Override
    public PreviewSessionPublicationMapping store(PreviewSessionPublicationMapping previewSessionPublicationMapping) throws StorageException {
        log.debug("Storing PreviewSessionPublicationMapping: {}", previewSessionPublicationMapping);
        // With @GeneratedValue on the entity, JPA assigns the int key from
        // SEQ_PUBLICATION_MAPPINGS during persist; the returned object is what the base create
        // gives back.
        return (PreviewSessionPublicationMapping) super.create(previewSessionPublicationMapping);
    }

    @Override
    public PreviewSessionPublicationMapping findByPrimaryKey(final int previewPublicationId) throws StorageException {
        log.debug("Retrieving PreviewSessionPublicationMapping by sessionPublicationId: {}", previewPublicationId);
        final StringBuilder sb = new StringBuilder();
        // Matches the entity's @Id property, so at most one row can qualify.
        sb.append("select spm from PreviewSessionPublicationMapping spm where spm.sessionPublicationId = :id");
        final Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("id", previewPublicationId);

        return (PreviewSessionPublicationMapping) super.executeQuerySingleResult(sb.toString(), queryParams);
    }

    @Override
    public List<PreviewSessionPublicationMapping> findBySessionId(final String previewSessionId) throws StorageException {
        log.debug("Retrieving PreviewSessionPublicationMapping by sessionId: {}.", previewSessionId);
        final StringBuilder sb = new StringBuilder();
        // Returns every mapping of the session; the parameter name here is previewSessionId rather
        // than id, and the key put in the map must match it exactly.
        sb.append("select spm from PreviewSessionPublicationMapping spm where spm.previewSessionId=:previewSessionId");
        final Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("previewSessionId", previewSessionId);

        return super.executeQueryListResult(sb.toString(), queryParams);
    }

    @Override
    public PreviewSessionPublicationMapping update(PreviewSessionPublicationMapping previewSessionPublicationMapping) throws StorageException {
        log.debug("Updating PreviewSessionPublicationMapping with: {}", previewSessionPublicationMapping);
        return (PreviewSessionPublicationMapping) super.update(previewSessionPublicationMapping);
    }

    @Override
    public void remove(final int previewPublicationId) throws StorageException {
        final StringBuilder sb = new StringBuilder();
        // Deletes the one mapping with this generated id through a bulk JPQL delete, which
        // bypasses entities already loaded in the persistence context.
        sb.append("delete from PreviewSessionPublicationMapping spm where spm.sessionPublicationId = :id");
        final Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("id", previewPublicationId);

        super.executeQueryUpdate(sb.toString(), queryParams);
    }

    @Override
    public void remove(final String previewSessionId) throws StorageException {
        log.debug("Removing all mappings from session with sessionId: {}.", previewSessionId);

        final StringBuilder sb = new StringBuilder();
        // Deletes all mappings of the session at once: a session with mappings 7, 8 and 9 loses
        // all three in one statement, and the session row itself is left in place.
        sb.append("delete from PreviewSessionPublicationMapping pspm where pspm.previewSessionId=:previewSessionId");
        final Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("previewSessionId", previewSessionId);

        super.executeQueryUpdate(sb.toString(), queryParams);
    }
}
