/*
 * Builds one JNDI CDContext, shared by every instance of the factory, that maps names to home
 * objects created from XML binding configuration, and attaches a codepage-to-encoding Properties
 * map to it. The first getInitialContext call reads the default bindings file and then, if the
 * broker product is enabled, the broker's global bindings, where a later binding with the same key
 * replaces an earlier one. It then loads the default codepage mappings and lays an optional extra
 * file over them. Later calls return the cached context until releaseInitialContext clears it,
 * after which the next call rebuilds everything.
 */
package com.telmerex.naming;

import com.telmerex.broker.Broker;
import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class CDInitialContextFactory implements InitialContextFactory {
    private static Logger log = LoggerFactory.getLogger(CDInitialContextFactory.class);

    /**
     * Static cache shared by all instances; null means the next getInitialContext call builds a
     * fresh context.
     */
    private static Context context;

    private static final String JNDI_PREFIX = "java://comp/env/data/";

    private static final String NAME = "Name";
    private static final String CLASS = "Class";
    private static final String CONFIG_BINDINGS = "Bindings";

    private static final String CONFIG_OBJECT_CACHE = "ObjectCache";
    private static final String CONFIG_CACHE_ENABLED = "Enabled";
    private static final String CONFIG_CACHE_BINDINGS = "CacheBindings";
    private static final String CONFIG_CACHE_BINDING = "CacheBinding";

    private static final String DEFAULT_BROKER_BINDINGS_FILE = "default_broker_bindings.xml";

    private static final String DEFAULT_CODEPAGE_ENCODING_MAPPING_FILE = "default_codepage_encoding.properties";
    private static final String CODEPAGE_ENCODING_MAPPING_FILE = "codepage_encoding.properties";

    public CDInitialContextFactory() {
    }

    /**
     * env reaches only the CDContext built on the first call; later callers get the cached context
     * whatever env they pass.
     */
    public Context getInitialContext(Hashtable env) throws NamingException {
        Context context;
        try {
        	
            // Locking on the class makes concurrent first calls build a single context, and no
            // caller sees it until its codepage mapping is set inside the same block.
            synchronized (CDInitialContextFactory.class) {
                if (CDInitialContextFactory.context == null) {
                    Hashtable bindings = new Hashtable();
                    setAllBindings(bindings);
                    CDInitialContextFactory.context = new CDContext(env, bindings);
                    Properties codePageEncodingMapping = new Properties();
                    setAllCodePageEncodingMappings(codePageEncodingMapping);
                    log.debug("Codepage-encoding mappings set to: " + codePageEncodingMapping);
                    ((CDContext)CDInitialContextFactory.context).setCodePageEncodingMapping(codePageEncodingMapping);
                }
                context = CDInitialContextFactory.context;
            }
        } catch (ConfigurationException e) {
            // The cause is only logged at debug level; the NamingException carries just its
            // message.
            log.debug("Error getting initial context", e);
            throw new NamingException(e.getMessage());
        }
        return context;
    }

    public void releaseInitialContext() {
        // The old context is not closed; the next getInitialContext rereads all binding and
        // codepage files.
        CDInitialContextFactory.context = null;
    }

    /**
     * Defaults are bound first, so a broker binding whose lowercased name matches a default
     * replaces the default home under the same key.
     */
    private void setAllBindings(Map bindings) throws ConfigurationException {
    	
        Broker broker = Broker.getInstance();
        setDefaultBrokerBindings(bindings);
        // Without the broker product enabled, only the bindings from the default file remain.
        if (broker.isProductEnabled()) {
            log.info("Broker license found, setting bindings");
            setBrokerBindings(broker, bindings);
        } else {
            log.info("Broker license not found, only file system bindings will be used.");
        }

        Iterator keyIterator = bindings.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = (String) keyIterator.next();
            Object value = bindings.get(key);
            log.info("Binding " + key + " to Class " + value.getClass().getName());
        }
    }

    private void setDefaultBrokerBindings(Map bindings) throws ConfigurationException {
        XMLConfigurationReader configReader = new XMLConfigurationReader();
        Configuration defaultBindingsConfig = configReader.readConfiguration(DEFAULT_BROKER_BINDINGS_FILE);
        // A missing default bindings file is fatal, so getInitialContext fails with a
        // NamingException.
        if (defaultBindingsConfig == null) {
            throw new ConfigurationException("Default Broker bindings configuration was null.");
        }
        // Each child of the Bindings element is one binding, read through its Name and Class
        // attributes.
        List<Configuration> bindingsConfig = defaultBindingsConfig.getChild(CONFIG_BINDINGS).getChildren();
        if (bindingsConfig.size() > 0) {
            log.info("Setting default broker bindings...");
            setBindings(bindingsConfig, bindings);
        }
    }

    private void setBrokerBindings(Broker broker, Map bindings) throws ConfigurationException {
        // Reads the same Bindings structure from the broker's global configuration.
        List<Configuration> bindingsConfig = broker.getGlobalConfiguration().getChild(CONFIG_BINDINGS).getChildren();
        if (bindingsConfig.size() > 0) {
            log.info("Setting broker bindings...");
            setBindings(bindingsConfig, bindings);
        }
    }

    private void setBindings(List<Configuration> bindingConfigurations, Map bindings)
            throws ConfigurationException {
        // A class that cannot be found, accessed or instantiated is logged and that binding
        // skipped, while a ConfigurationException from getAttribute or configure stops the whole
        // build.
        for (Configuration configuration : bindingConfigurations) {
            String name = configuration.getAttribute(NAME);
            // Names that differ only in case give the same key, so the later binding wins.
            name = name.toLowerCase();
            String className = configuration.getAttribute(CLASS);
            try {
                Object home = null;
                Class c = Class.forName(className);
                if (home == null) {
                    // The class needs an accessible no-argument constructor; otherwise the
                    // exception is caught below and the binding is skipped.
                    home = c.newInstance();
                }
                if (home instanceof Configurable) {
                    Configurable configurableHome = (Configurable) home;
                    // The home gets its own binding element, so settings nested under that binding
                    // reach it.
                    configurableHome.configure(configuration);
                }
                bindings.put(JNDI_PREFIX + name, home);
            } catch (ClassNotFoundException e) {
                log.warn("Could not bind to: " + name + ". Class: " + className + " not found." +
                        " The Home classes mechanism has been replaced by the Broker Storage Layer API and might be completely removed in future releases. " +
                        "Please check your broker configuration for this binding." +
                        " If this binding is not custom please remove it from configuration file in order to avoid this deprecation message.");
            } catch (IllegalAccessException e) {
                log.warn("IllegalAccessException; Could not bind to: " + name, e);
            } catch (InstantiationException e) {
                log.warn("InstantiationException; Could not bind to: " + name, e);
            }
        }
    }

    private void setAllCodePageEncodingMappings(Properties codePageEncodingMapping) {
        // The order matters: defaults are loaded first so the extra file can replace them key by
        // key.
        setDefaultCodePageEncodingMappings(codePageEncodingMapping);
        setExtraCodePageEncodingMappings(codePageEncodingMapping);
    }

    /**
     * A missing default file is logged as an error, but the context is still built with whatever
     * mappings the extra file supplies.
     */
    private void setDefaultCodePageEncodingMappings(Properties codePageEncodingMapping) {
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream(DEFAULT_CODEPAGE_ENCODING_MAPPING_FILE);
        if (inputStream == null) {
            log.error("Could not find default codepage-encoding mapping file " + DEFAULT_CODEPAGE_ENCODING_MAPPING_FILE);
        } else {
            log.info("Reading default codepage-encoding mappings from " + DEFAULT_CODEPAGE_ENCODING_MAPPING_FILE);
            try {
                // Loads straight into the shared mapping, so entries read before an IOException
                // stay in it.
                codePageEncodingMapping.load(inputStream);
            } catch (IOException e) {
                log.error("Could not read default codepage-encoding mapping file " + DEFAULT_CODEPAGE_ENCODING_MAPPING_FILE, e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        log.warn("Error closing " + DEFAULT_CODEPAGE_ENCODING_MAPPING_FILE, e);
                    }
                }
            }
        }
    }

    /**
     * The extra file is loaded into a separate Properties and merged with putAll only after a full
     * read, so a failed read applies none of its entries, while a good one replaces defaults that
     * share a key.
     */
    private void setExtraCodePageEncodingMappings(Properties codePageEncodingMapping) {
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream(CODEPAGE_ENCODING_MAPPING_FILE);
        if (inputStream == null) {
            log.debug("No additional codepage-encoding mapping file found at " + CODEPAGE_ENCODING_MAPPING_FILE  + ", will just use defaults");
        } else {
            log.info("Overriding default codepage-encoding mappings with additional mappings from " + CODEPAGE_ENCODING_MAPPING_FILE);
            try {
                Properties additionalCodePageMappings = new Properties();
                additionalCodePageMappings.load(inputStream);
                codePageEncodingMapping.putAll(additionalCodePageMappings);
            } catch (IOException e) {
                log.error("Could not read additional codepage-encoding mapping file " + CODEPAGE_ENCODING_MAPPING_FILE, e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        log.warn("Error clossing " + CODEPAGE_ENCODING_MAPPING_FILE, e);
                    }
                }
            }
        }
    }
}
