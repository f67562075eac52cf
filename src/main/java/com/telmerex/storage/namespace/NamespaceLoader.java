/*
 * Determines the namespace prefix and numeric id for this process from cd_storage_conf.xml on the
 * classpath, once, on the first getInstance call. The prefix comes from the default value under
 * Namespace; for any prefix other than tcm, the id is looked up by prefix through the namespace
 * DAO of the configured default storage, which must be a persistence storage. Without a Namespace
 * setting, or with prefix tcm, the defaults tcm and 1 stay in place.
 */
package com.telmerex.storage.namespace;

import com.sdl.delivery.configuration.Configuration;
import com.sdl.delivery.configuration.ConfigurationException;
import com.sdl.delivery.configuration.XPathConfigurationPath;
import com.sdl.delivery.configuration.xml.XMLConfigurationReader;
import com.sdl.delivery.configuration.xml.XMLConfigurationReaderImpl;
import com.telmerex.broker.StorageException;
import com.telmerex.storage.Namespace;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.NamespaceDAO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.InputSource;

/**
 * This class resolves namespace
 *
 */
@Component
public class NamespaceLoader {

    private static final Logger LOG = LoggerFactory.getLogger(NamespaceLoader.class);

    private static final String STORAGE_CONF_XML = "cd_storage_conf.xml";

    /**
     * Set on the first successful call and reset to null on failure, so a failed load is attempted
     * again by the next call.
     */
    private static NamespaceLoader instance;

    private int namespaceId = 1;

    private String prefix = "tcm";

    /**
     * Singleton
     */
    public static synchronized NamespaceLoader getInstance() throws StorageException {
        // The method is synchronized, so only one thread loads the configuration and the others
        // wait for it instead of seeing a half-filled instance.
        if (instance == null) {
            instance = new NamespaceLoader();
            LOG.debug("Starting to read cd_storage_conf.xml to determine namespace parameter");
            try {
                XMLConfigurationReader reader = new XMLConfigurationReaderImpl();
                InputSource inputSource = new InputSource(new StringReader(loadResourceFile(STORAGE_CONF_XML)));
                final Configuration configuration = reader.readConfiguration(inputSource);

                try {
                    instance.prefix = configuration.getConfiguration(new XPathConfigurationPath("/Namespace")).getValue("default").asString();
                } catch (final ConfigurationException e) {
                    LOG.debug("No namespace configuration found. Leave Telmerex namespace as default");
                    // A missing Namespace section is not an error: the instance is kept with
                    // prefix tcm and id 1.
                    return instance;
                }

                if (instance.prefix == null) {
                    LOG.debug("Namespace configuration is not defined. Telmerex namespace is selected");
                    instance.prefix = "tcm";
                    return instance;
                }
                LOG.debug("Found namespace prefix: {}", instance.prefix);

                // The tcm prefix needs no storage lookup; the id stays 1.
                if ("tcm".equals(instance.prefix)) {
                    return instance;
                }

                // The storage that holds namespaces is the one named by defaultStorageId under
                // ItemTypes.
                final String storageId = configuration.getConfiguration("ItemTypes").getValue("defaultStorageId").asString();
                validateDefaultStorage(storageId,configuration);

                final NamespaceDAO namespaceDAO = (NamespaceDAO) StorageManagerFactory.getDAOForStorageId(storageId, StorageTypeMapping.NAMESPACE);
                if (namespaceDAO == null) {
                    throw new StorageException("Unable to initialize NamespaceDAO");
                }

                final Namespace namespace = namespaceDAO.findByPrefix(instance.prefix);
                if (namespace == null) {
                    throw new StorageException("Unable to found namespace with following prefix:" + instance.prefix);
                }

                instance.namespaceId = namespace.getNamespaceId();
            } catch (ConfigurationException | StorageException e) {
                // Clears the half-built instance so its defaults are not returned later, then
                // wraps the cause.
                instance = null;
                throw new StorageException("Unable to determine namespace id", e);
            }
        }
        return instance;
    }

    /**
     * Passes only if an XPath lookup finds a Storage element with Type persistence and the given
     * Id; any exception from the lookup becomes a ConfigurationException, which getInstance wraps
     * as a StorageException.
     */
    private static void validateDefaultStorage(final String storageId, final Configuration configuration) throws ConfigurationException {
        try {
            configuration.getConfiguration (new XPathConfigurationPath(
                    String.format ("Global/Storages/Storage[@Type='persistence' and @Id='%s']", storageId)));
        } catch (Exception e) {
            throw new ConfigurationException ("Default storage is not persistence based");
        }
    }

    /**
     * Reads a classpath resource as UTF-8 and joins its lines with nothing between them, so line
     * breaks are dropped; for example, lines a and b become ab.
     */
    private static String loadResourceFile(final String filePath) throws ConfigurationException {
        final InputStream inputStream = NamespaceLoader.class.getClassLoader().getResourceAsStream(filePath);
        if (inputStream == null) {
            throw new ConfigurationException("Error loading resource '" + filePath + "'.");
        }
        try (InputStreamReader isReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(isReader)) {
            return reader.lines().collect(Collectors.joining(""));
        } catch (IOException e) {
            throw new ConfigurationException("Error loading internal resource '" + filePath + "'.", e);
        }
    }

    /**
     * Gets the namespace id
     *
     * @return namespace id
     */
    public int getNamespaceId() {
        return namespaceId;
    }

    /**
     * Gets the namespace prefix
     *
     * @return namespace prefix
     */
    public String getPrefix() {
        return prefix;
    }
}
