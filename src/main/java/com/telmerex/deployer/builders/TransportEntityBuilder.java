package com.telmerex.deployer.builders;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TransportEntityBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(TransportEntityBuilder.class);

	/**
	 * HashMap iteration order is unspecified, so saved entries do not follow deploy order.
	 */
	private Map<String, Map<String, Object>> entityRepository = new HashMap<>();
	
	public abstract void processDeploy(Object entity);
	public abstract void processUndeploy(Object entity);

	/**
	 * This returns the live map. Subclasses read and clear it directly.
	 */
	public Map<String, Map<String, Object>> getRepository(){
		return entityRepository;
	}

	/**
	 * Writes the builders in-memory repository to the transport package
	 */
	public abstract void saveToTransportPackage(TransportPackageBuilder builder);

    /**
     * Gets or creates a HashMap of map entities in the entityRepository
     *
     * @param entityKey The key in the entityRepository to store the created entityMap
     * @return The created/retrieved entityMap from the entityRepository
     */
	protected Map<String, Object> getOrCreateEntityMap(String entityKey) {
        Map<String, Object> entityContent = entityRepository.get(entityKey);
        if(entityContent == null) {
            entityContent = new HashMap<>();
            entityRepository.put(entityKey, entityContent);
            LOG.debug("EntityMap created for: {}", entityKey);
        }
        // This is also logged right after a new map is created.
        LOG.debug("Retrived EntityMap for: {}", entityKey);
        return entityContent;
    }

    /**
     * Gets the entity class instance stored under "Meta" in the entityMap, creating it if absent
     *
     * @return The requested entity class instance, or null if it could not be created
     */
	protected <T> T getOrCreateEntityMeta(Map<String, Object> entity, Class<T> clazz) {
		// The class needs an accessible no-arg constructor. If it fails, the error is logged and
		// null is returned.
		T entityMeta = null;
		try {
			// A "Meta" key mapped to null counts as absent and is replaced.
			if(entity.get("Meta") == null) {
				entityMeta = clazz.newInstance();
                LOG.debug("Created a new instance of [{}]", clazz.getName());
				entity.put("Meta", entityMeta);
                LOG.debug("New instance added to the entityMap.");
			}
			else {
                // The cast is unchecked. A value of another type fails where the caller assigns
                // it, not here.
                entityMeta = (T) entity.get("Meta");
                LOG.debug("Entity found in the entityMap: {}", entityMeta);
            }
		} catch (InstantiationException e) {
			LOG.error("InstantiationException", e);
		} catch (IllegalAccessException e) {
            LOG.error("IllegalAccessException", e);
        }
		return entityMeta;
	}
}
