/*
 * Maps a value to a publication by querying the publication DAO on one configurable property, as
 * shared lookup code for the storage strategies. The configuration constructor fixes which
 * property is matched, defaulting to publicationUrl, while the depth-only constructor leaves it
 * null. Subclasses turn a single match into an id through
 * getPublicationIdForIdentifierFromStorage, which relies on findPublicationByProperty. Storage
 * errors and ambiguous results are logged and treated as no match rather than thrown.
 */
package com.telmerex.dynamiccontent.publication.mappingsstrategy.impl;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.dynamiccontent.publication.PublicationMapping;
import com.telmerex.dynamiccontent.publication.mappingsstrategy.AbstractMappingsStrategy;
import com.telmerex.storage.Publication;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.PublicationDAO;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStorageMappingsStrategy extends AbstractMappingsStrategy 
{
    private final static Logger LOG = LoggerFactory.getLogger(AbstractStorageMappingsStrategy.class);
    
    /**
     * Name of the Publication property compared against incoming values, set from the
     * IdentifyPublicationByProperty attribute.
     */
    protected String storagePublicationProperty;
    /**
     * Declared field names of Publication in reflection order; empty when built without
     * configuration.
     */
    protected final List<String> publicationProperties;

    protected AbstractStorageMappingsStrategy(int pathScanDepth)
    {
        super(pathScanDepth);
        publicationProperties = new ArrayList<String>(0);
    }

    protected AbstractStorageMappingsStrategy(Configuration configuration, int pathScanDepth)
    {
        super(pathScanDepth);
        Field[] publicationFields = Publication.class.getDeclaredFields();
        publicationProperties = new ArrayList<String>(publicationFields.length);
        for (Field field : Publication.class.getDeclaredFields())
        {
            publicationProperties.add(field.getName());
        }

        storagePublicationProperty = ConfigurationHelper.getStringValue(configuration, "@IdentifyPublicationByProperty", "publicationUrl");
    }

    @Override
    public abstract PublicationMapping resolvePublicationMapping(String url);
    
    /**
     * Looks up the publication whose configured storage property has the given value.
     * @param propertyValue value of the storage property
     * @return publication id, or -1 if no single publication matches
     */
	protected int getPublicationIdForIdentifierFromStorage(String propertyValue)
    {
    	LOG.debug("Resolving {}", propertyValue);
		// -1 is the sentinel for no match, covering zero results, several results and storage
		// failures alike.
		int id = -1;
    	Publication publication = findPublicationByProperty(storagePublicationProperty, propertyValue);
    	if (publication != null)
    	{
    		id = publication.getId();
    	}
    	return id;
    }

    /**
     * Returns a publication only when exactly one matches. Two or more log an error and give null,
     * an empty list gives null at debug level, a null list gives null at error level, and a
     * StorageException is logged and also gives null, so callers cannot tell these cases apart.
     */
    protected Publication findPublicationByProperty(String propertyName, String propertyValue)
    {
        try
        {
            PublicationDAO publicationDAO = (PublicationDAO) StorageManagerFactory.getDefaultDAO(StorageTypeMapping.PUBLICATION);
            List<Publication> publications = publicationDAO.findByProperty(propertyName, propertyValue);
            if (publications != null)
            {
                if (publications.size() == 1)
                {
                	LOG.debug("Publication with id {} is found", publications.get(0).getId());
                    return publications.get(0);
                }
                else if (publications.size() > 1)
                {
                    LOG.error("Retrieved more than 1 publication.");
                } else
                {
                    LOG.debug("No publications found where '{}' has value '{}'", propertyName, propertyValue);
                }
            } else
            {
                LOG.error("No publications found where '{}' has value '{}'", propertyName, propertyValue);
            }
        } catch (StorageException e)
        {
            LOG.error("Could not retrieve publication properties.", e);
        }
        return null;
    }
}
