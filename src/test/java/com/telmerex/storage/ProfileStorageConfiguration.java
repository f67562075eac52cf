package com.telmerex.storage;

import com.telmerex.cd.core.configuration.ConfigurationLoader;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.storage.configuration.StorageResourceConfigurationLoader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Test support: a test class that sets the system property spring.profiles.active to "undo" or "session" before
 * the storage layer starts has it read {@code <profile>/cd_storage_conf.xml} from the test resources.
 */
@Component
@Primary
@Profile({"undo", "session"})
public class ProfileStorageConfiguration implements StorageResourceConfigurationLoader {

    @Autowired
    private ConfigurationLoader configurationLoader;

    @Autowired
    private Environment environment;

    // @Primary lets this loader take precedence over other storage loaders while one of the listed
    // profiles is active.
    @Override
    public Configuration getConfiguration() throws ConfigurationException {
        // @Profile keeps this bean out unless a profile is active, so the array is not empty. Only
        // the first profile is used: "undo" reads "undo/" + CONFIG_FILE_NAME.
        return configurationLoader.getConfiguration(environment.getActiveProfiles()[0] + "/" + CONFIG_FILE_NAME, null);
    }
}
