/*
 * Singleton that reads the TCDLEngine configuration node and chooses which tag processor handles
 * TCDL input. If the node has a "Class" attribute, the class it names is instantiated by
 * reflection and handles every call to process whatever the mode. Otherwise a transformer and a
 * renderer are created, and process picks one by mode. Each created processor that implements
 * Configurable receives the same engine configuration. The instance is built while the class
 * initialises, and flushInstance clears it so the next getInstance builds a new one from the
 * current configuration.
 */
package com.telmerex.tcdl;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.dynamiccontent.DynamicContent;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;

import java.io.Writer;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCDLProcessor implements Configurable {

    private static final Logger log = LoggerFactory.getLogger(TCDLProcessor.class);

    /**
     * Runs during class initialisation, so the DynamicContent configuration must be readable the
     * first time this class is touched.
     */
    private static TCDLProcessor instance = loadInstance();
    private static final String ENGINE_CLASS_ATTRIBUTE_NAME = "Class";
    private TCDLTagsProcessor renderProcessor;
    private TCDLTagsProcessor transformProcessor;
    private TCDLTagsProcessor customProcessor;

    /**
     * Only a ConfigurationException escaping configure is caught and logged here; the
     * RuntimeExceptions that configure throws propagate out of the constructor and so out of class
     * initialisation.
     */
    private TCDLProcessor() {
        // read configuration node for TCDLProcessor, if present.
        Configuration tcdlEngineConfiguration = ConfigurationHelper.getConfiguration(DynamicContent.getInstance().getConfiguration(), "/Configuration/TCDLEngine");
        try {
            configure(tcdlEngineConfiguration);
        } catch (ConfigurationException e) {
            log.error("Unable to configure TCDL Processor", e);
        }
    }

    @Override
    public void configure(Configuration tcdlEngineConfiguration) throws ConfigurationException {
        Configuration engineConfiguration;
        // use default configuration if none is provided
        if (tcdlEngineConfiguration == null) {
            engineConfiguration = new Configuration("TCDLEngine");
        } else {
            engineConfiguration = tcdlEngineConfiguration;
        }

        try {
            // Only one setup runs: either the custom processor on its own, or the built-in
            // transformer together with the renderer.
            if (engineConfiguration.hasAttribute(ENGINE_CLASS_ATTRIBUTE_NAME)) {
                String transformerClassName = engineConfiguration.getAttribute(ENGINE_CLASS_ATTRIBUTE_NAME);
                customProcessor = getTagsProcessor(transformerClassName);
            } else {
                transformProcessor = new TCDLTransformer();
                renderProcessor = new TCDLRenderer();
            }
        } catch (ConfigurationException e) {
            throw new RuntimeException("ConfigurationException; Could not create tagsProcessor", e);
        }

        try {
            // The helper skips null processors, so all three fields can be passed whichever branch
            // ran above.
            configure(transformProcessor, engineConfiguration);
            configure(renderProcessor, engineConfiguration);
            configure(customProcessor, engineConfiguration);
        } catch (ConfigurationException e) {
            throw new RuntimeException("ConfigurationException; Could not configure tagsProcessor", e);
        }
    }

    public static TCDLProcessor getInstance() {
        // loadInstance is synchronized and checks the field again, so concurrent callers after a
        // flush share the one instance it builds. Its return value is ignored here because it also
        // assigns the field.
        if (null == instance) {
            loadInstance();
        }
        return instance;
    }

    /**
     * After this call, the next getInstance runs the constructor again and rereads the
     * configuration.
     */
    public static void flushInstance() {
        instance = null;
    }

    private static synchronized TCDLProcessor loadInstance() {
        if (instance == null) {
            instance = new TCDLProcessor();

        }
        return instance;
    }

    private void configure(TCDLTagsProcessor processor, Configuration configuration) throws ConfigurationException {
        // Processors that do not implement Configurable are used as constructed, without seeing
        // the configuration.
        if (processor != null && processor instanceof Configurable) {
            ((Configurable) processor).configure(configuration);
        }
    }


    /**
     * Reflection failures are wrapped with the class name in a RuntimeException, which the catch
     * in configure does not intercept, so it reaches the caller.
     */
    private static TCDLTagsProcessor getTagsProcessor(String tagsProcessorClassName) throws RuntimeException {
        TCDLTagsProcessor result = null;
        try {
            result = (TCDLTagsProcessor) ReflectionUtil.loadClassInstance(tagsProcessorClassName,
                    TCDLTagsProcessor.class, new Object[0]);
        } catch (TelmerexReflectionException e) {
            throw new RuntimeException("TelmerexReflectionException; Could not instantiate tagsProcessor: "
                    + tagsProcessorClassName, e);
        }
        return result;
    }

    /**
     * @param input             input string with TCDL
     * @param variablesMap      variables used in StartTagExpression
     * @param target            target output where to put processed content
     * @param mode              defining which processor is to be used: transformer or renderer
     * @param  dcpLanguage      language of the dynamic component presentation
     * @throws ProcessingException
     */
    public void process(String itemURI, String input, Map<String, String> variablesMap, Writer target, TCDLMode mode, String dcpLanguage)
            throws ProcessingException {
        log.trace("Initial content to be processed: {}.", input);
        // A custom processor takes precedence and mode is not consulted. Without one, a mode other
        // than RENDER or TRANSFORMATION matches no case and nothing is written to target.
        if (customProcessor == null) {
            switch (mode) {
                case RENDER:
                    renderProcessor.process(itemURI, input, variablesMap, target);
                    break;
                case TRANSFORMATION:
                    transformProcessor.process(itemURI, input, variablesMap, target);
                    break;
            }
        } else {
            customProcessor.process(itemURI, input, variablesMap, target);
        }
        log.trace("Final processed content: {}.", target);
    }

}
