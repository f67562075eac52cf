/*
 * Holds the objects that storage configuration steps pass to one another and gives typed access to
 * them by key. Each getter reads its artifact through getArtifact on first use, casts it and
 * caches it in a field, and later calls return the cached field. The storage manager factory is
 * the one value set directly, through the constructor. clear drops the cached values once
 * initialization is done.
 */
package com.telmerex.storage.configuration;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.step.StepArtifacts;
import com.telmerex.storage.DAOFactory;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.wrapper.WrapperFactory;

import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * Wrapper for all of the artifact objects used during storage initialization
 */
public class StorageConfigurationArtifacts extends StepArtifacts {
    
    /**
     * These are the keys under which earlier steps store their results. The getters read them with
     * the same strings, so a key changed here must match the step that adds the artifact.
     */
    public static final String CONFIG_APPLICATION_CONTEXT = "applicationContext";

    public static final String CONFIG_CACHING_DAO_CLASSES = "cachedDAOClasses";

    public static final String CONFIG_DAO_BUNDLE_CONFIG = "daoBundlesConfiguration";

    public static final String CONFIG_WRAPPERS = "wrapperFactories";

    public static final String CONFIG_MAPPINGS = "typeMappings";

    private ApplicationContext applicationContext;

    private Configuration daoBundlesConfiguration;

    private Map<String, String> cachingDAOClasses;

    private StorageManagerFactory storageManagerFactory;

    private List<WrapperFactory> wrapperFactories;
    private Map<String,TypeMapping> typeMappings;

    private Map<String,DAOFactory> mappedDAOFactories;

    public StorageConfigurationArtifacts(StorageManagerFactory factory) {
        storageManagerFactory = factory;
    }

    public StorageManagerFactory getStorageManagerFactory() {
        return storageManagerFactory;
    }

    /**
     * Each cached collection is emptied in place before its reference is dropped, so any other
     * holder of the same instance also sees it empty. The storage manager factory is nulled as
     * well, after which getStorageManagerFactory returns null.
     */
    public void clear() {
        super.clear();
        applicationContext = null;
        daoBundlesConfiguration = null;
        if (cachingDAOClasses != null) {
            cachingDAOClasses.clear();
        }
        cachingDAOClasses = null;
        storageManagerFactory = null;
        if (wrapperFactories != null) {
            wrapperFactories.clear();
        }
        wrapperFactories = null;
        if (typeMappings != null) {
            typeMappings.clear();
        }
        typeMappings = null;
       
        if (mappedDAOFactories != null) {
            mappedDAOFactories.clear();
        }
        mappedDAOFactories = null;
    }
    
    /**
     * A null result from getArtifact is not cached, so a later call looks the artifact up again.
     * The cast to a generic List is unchecked, so an artifact of the wrong type fails only when
     * its elements are used.
     */
    public List<WrapperFactory> getWrapperFactories() throws ConfigurationException {
        if (wrapperFactories == null) {
            wrapperFactories = (List<WrapperFactory>) getArtifact(CONFIG_WRAPPERS);
        }
        return wrapperFactories;
    }

    public ApplicationContext getApplicationContext() throws ConfigurationException {
        if (applicationContext == null) {
            applicationContext = (ApplicationContext) getArtifact(CONFIG_APPLICATION_CONTEXT);
        }
        return applicationContext;
    }

    public Configuration getDAOBundleConfiguration() throws ConfigurationException {
        if (daoBundlesConfiguration == null) {
            daoBundlesConfiguration = (Configuration) getArtifact(CONFIG_DAO_BUNDLE_CONFIG);
        }
        return daoBundlesConfiguration;
    }

    /**
     * This reads its key as a literal rather than through one of the constants above. The step
     * that stores it must use exactly the key mappedDAOFactories.
     */
    public Map<String, DAOFactory> getMappedDAOFactories() throws ConfigurationException {
        if (mappedDAOFactories == null) {
            mappedDAOFactories = (Map<String, DAOFactory>) getArtifact("mappedDAOFactories");
        }
        return mappedDAOFactories;
    }

    public Map<String, String> getCachingClasses() throws ConfigurationException {
        if (cachingDAOClasses == null) {
            cachingDAOClasses = (Map<String, String>) getArtifact(CONFIG_CACHING_DAO_CLASSES);
        }
        return cachingDAOClasses;
    }
    
    public Map<String,TypeMapping> getTypeMappings() throws ConfigurationException {
        if (typeMappings == null) {
            typeMappings = (Map<String,TypeMapping>) getArtifact(CONFIG_MAPPINGS);
        }
        return typeMappings;
    }
    
}
