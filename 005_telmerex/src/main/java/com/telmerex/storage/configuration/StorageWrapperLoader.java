/*
 * Builds the list of wrapper factories from the Wrapper elements under Global/Storages/Wrappers
 * and stores it as the wrappers artifact. Each element's Name attribute is looked up as a bean in
 * the application context. That bean is configured with its element and the storage manager
 * factory, then appended in document order.
 */
package com.telmerex.storage.configuration;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.step.ConfigurationStep;
import com.telmerex.configuration.step.StepArtifacts;
import com.telmerex.storage.wrapper.WrapperFactory;

import java.util.ArrayList;
import java.util.List;

public class StorageWrapperLoader implements ConfigurationStep {

    @Override
    public StepArtifacts configure(Configuration config, StepArtifacts artifacts) throws ConfigurationException {
        // An earlier step must already have stored the application context artifact. With no
        // Wrapper elements, an empty list is still stored.
        StorageConfigurationArtifacts storageArtifacts = (StorageConfigurationArtifacts)artifacts;
        List<WrapperFactory> wrapperFactories = new ArrayList<WrapperFactory>();
        List<Configuration> wrapperConfigs = ConfigurationHelper.getConfigurations(config, "/Configuration/Global/Storages/Wrappers/Wrapper");
        for (Configuration wrapperConfig:wrapperConfigs) {
            String wrapperName = wrapperConfig.getAttribute("Name");
            WrapperFactory wrapperFactory = (WrapperFactory) storageArtifacts.getApplicationContext().getBean(wrapperName);
            wrapperFactory.configure(wrapperConfig, storageArtifacts.getStorageManagerFactory());
            wrapperFactories.add(wrapperFactory);
        }
        return artifacts.addArtifact(StorageConfigurationArtifacts.CONFIG_WRAPPERS, wrapperFactories);
    }
    
}
