package com.telmerex.wrapper.utils;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.PublicationMapping;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.PublicationMappingDAO;
import com.telmerex.storage.util.DAOUtil;
import com.telmerex.wrapper.model.WrapperKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the virtual publication ids of a wrapper key.
 */
public final class PublicationMappingUtils {

    private static final Logger LOG = LoggerFactory.getLogger(PublicationMappingUtils.class);

    private PublicationMappingUtils() {
    }

    /**
     * @return the virtual publication id that the key maps the real publication id to; a new mapping is stored in
     *         the key's storage and added to the key's mappings when it has none yet; null when none can be stored
     */
    public static Integer reserveNewVirtualPublicationId(WrapperKey key, Integer realPublicationId) {
        for (PublicationMapping mapping : key.getPublicationMappings()) {
            if (mapping.getRealPublicationId() == realPublicationId) {
                return mapping.getVirtualPublicationId();
            }
        }
        try {
            PublicationMappingDAO mappingDAO = (PublicationMappingDAO) DAOUtil.getRightDAO(key.getStorageId(),
                    StorageTypeMapping.PUBLICATION_MAPPING.getConfigurationName());
            PublicationMapping mapping = new PublicationMapping();
            mapping.setRealPublicationId(realPublicationId);
            mapping.setMappingKey(key.getKey());
            mapping = mappingDAO.store(mapping);
            key.getPublicationMappings().add(mapping);
            LOG.debug("Publication {} of {} is mapped to virtual publication {}", realPublicationId, key.getKey(),
                    mapping.getVirtualPublicationId());
            return mapping.getVirtualPublicationId();
        } catch (StorageException e) {
            LOG.error("Unable to store a publication mapping for " + key.getKey(), e);
            return null;
        }
    }

    /**
     * @return the real publication id that the key maps the virtual one to, or null when it maps none to it
     */
    static Integer getRealPublicationId(WrapperKey key, int virtualPublicationId) {
        for (PublicationMapping mapping : key.getPublicationMappings()) {
            if (mapping.getVirtualPublicationId() == virtualPublicationId) {
                return mapping.getRealPublicationId();
            }
        }
        return null;
    }
}
