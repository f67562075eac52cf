package com.telmerex.deployer;

import com.telmerex.broker.HomeFactory;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.storage.deploy.StorageDeploymentHandler;
import com.telmerex.util.TCDURI;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton factory for reading the deployment handler configuration, resolving legacy or storage {@link TypeHandler} mappings based on
 * the {@link TCDURI} item.
 *
 */
public class HandlerFactory {
	private static Logger log = LoggerFactory.getLogger(HandlerFactory.class);
	
	/**
	 * Created eagerly during class initialization, before the static fields declared below it are
	 * initialized. The constructor assigns legacyHandlerFactory, which keeps that value only
	 * because its declaration has no initializer. Giving it one would overwrite the constructor's
	 * assignment.
	 */
	private static HandlerFactory instance = new HandlerFactory();

	private static TypeHandlerFactory legacyHandlerFactory;
	private static TypeHandlerFactory storageHandlerFactory = new StorageDeploymentHandler();
	private Map<String, List<String>> legacyBindings = new HashMap<>();
	private Map<Long, String> typeMappings = new HashMap<>(); 
	private boolean legacySupportEnabled = false;
	
	
	private HandlerFactory(){
		loadConfiguration();
		//add default supported typeMappings for determining type from the TCDURI
		typeMappings.put(new Long(1168231104576l), "PageMeta");
		typeMappings.put(new Long(481036337168l), "BinaryMeta");
		typeMappings.put(new Long(73014444080l), "ComponentPresentationMeta");
		typeMappings.put(new Long(206158430224l), "ComponentMeta");
		
		//determine if we can use the legacy broker handlers for init of the legacy bindings
		InputStream inputStream = getClass().getClassLoader().getResourceAsStream("cd_broker_conf.xml");
		
		// Legacy support depends only on cd_broker_conf.xml being on the classpath. Without it,
		// getTypeHandler always returns a storage handler.
		if(inputStream != null){			
			//if the broker configuration is found, we can read legacy configuration
			legacySupportEnabled = true;
			legacyHandlerFactory = new com.telmerex.broker.deploy.DeploymentHandler();
			log.info("Enabled legacy support for custom home storage classes during deployment");
		} 
	}
	
	/**
	 * Read the deployment handler configuration file and parse the legacy bindings definitions to retain the 
	 * added binding to be able to determine in what mode to run, legacy or storage mode.
	 */
	private void loadConfiguration() {
		try{
			XMLConfigurationReader configurationReader = new XMLConfigurationReader();
			Configuration handlerConfiguration = configurationReader.readConfiguration("deploymenthandler.xml");
			List<Configuration> legacyBindings = ConfigurationHelper.getConfigurations(handlerConfiguration, "/deploymenthandling/legacybindings/binding");					
			processLegacyBindings(legacyBindings);
		}catch(ConfigurationException e){
			// On failure, the bindings read so far are kept and the rest are skipped. If none were
			// read, isLegacyMode always returns false.
			log.error("Unable to read deployment handler configuration, assuming default", e);
		}
		
	}
	
	/**
	 * Registers the known legacy binding classes per binding name.
	 * 
	 * @param legacyConfigurationBindings the configured legacy bindings
	 * @throws ConfigurationException if a binding attribute cannot be read
	 */
	
	private void processLegacyBindings(List<Configuration> legacyConfigurationBindings) throws ConfigurationException{
		for(Configuration legacyBinding : legacyConfigurationBindings){
			String bindingName = legacyBinding.getAttribute("Name");
			String bindingClass = legacyBinding.getAttribute("Class");			
			List<String> knownLegacyBindings = null;
			
			// Classes are grouped per binding name in configuration order. A repeated class for
			// the same name is appended again.
			if(legacyBindings.containsKey(bindingName)){
				knownLegacyBindings = legacyBindings.get(bindingName);
			}else{
				knownLegacyBindings = new ArrayList<String>();
				legacyBindings.put(bindingName, knownLegacyBindings);			
			}
			//add the binding to the known legacy list; it's possible to have multiple bindings for a single type
			log.trace("Registering binding: " + bindingName + " with known legacy class: " + bindingClass);
			knownLegacyBindings.add(bindingClass);
		}
	}
	
	/**
	 * Evaluate and determine if the handler needs to be the legacy or storage : this only needs 
	 * to be done if the legacy support is enabled via the cd_broker_conf.xml file being present on the classpath.
	 * Additionally to this check, we need to ensure that we have a broker entity type that has custom handler bindings for the given type being deployed
	 * if this is true, then it is assumed that we are using legacy custom implementation for the given type.
	 * 
	 * @param itemURI {@link TCDURI} needed to determine the item and type
	 * @return true if the implementation needs to be legacy, false otherwise
	 */
	
	private boolean isLegacyMode(TCDURI itemURI){
		//obtain the item type as string in order to obtain the custom implementation classes
		String bindingType = typeMappings.get(itemURI.getItemType());
		
		// Item types absent from typeMappings give a null bindingType and always use the storage
		// handler.
		if (legacySupportEnabled && !legacyBindings.isEmpty() && bindingType != null){
			List<String> knownBindings = legacyBindings.get(bindingType);
			log.trace("Binding: " + bindingType + " is supported for custom legacy implementations");
			Object foundHome = HomeFactory.findHome(bindingType);
			
			if(foundHome != null){
				log.debug("There is an existing broker mapping for: " + bindingType + " checking if custom implementation");
				// If the configuration lists other types but not this one, knownBindings is null
				// and isCustomMapping returns true, so the item takes the legacy handler.
				return isCustomMapping(foundHome.getClass(), knownBindings);
			}
		}		
		
		log.trace("The binding for " + itemURI.toString() + " is not supported for custom legacy implementation, " +
				"skipping further legacy checks"); 
		return false;
	}
	
	/**
	 * Evaluate whether the existing mapped home class implementation is a known broker binding or not.
	 *  
	 * @param existingHomeClass home implementation for the given {@link TCDURI} type
	 * @param knownBindings available bindings from the legacy Telmerex broker
	 * @return true if the implementation needs to be legacy, false otherwise
	 */
	private boolean isCustomMapping(Class<?> existingHomeClass, List<String> knownBindings){
		
		if(knownBindings != null){
			for(String knownBinding : knownBindings){
				// Only an exact fully qualified class name counts as known. A subclass of a known
				// class is treated as custom.
				if(knownBinding.equals(existingHomeClass.getName())){
					log.trace("Binding: " + knownBinding + " was known implementation, going into normal mode");
					return false;
				}
			}
		}
		
		log.warn("The binding: " + existingHomeClass.getName() + " is not a known binding, going into legacy mode");
		
		//default back to legacy mode
		return true;
	}
	
	/**
	 * Returns the {@link TypeHandler} for the given item, which can either be
	 * a Storage or Legacy mapping
	 * @param itemURI {@link TCDURI} 
	 * @return instance of {@link TypeHandler} 
	 */
	public static TypeHandler getTypeHandler(TCDURI itemURI){
		log.debug("Retrieving typeHandler for itemURI: " + itemURI.toString());
		
		// legacyHandlerFactory is assigned only when legacy support is enabled, and isLegacyMode
		// can return true only then.
		if(instance.isLegacyMode(itemURI)){
			return legacyHandlerFactory.getHandler(itemURI);
		}
		
		return storageHandlerFactory.getHandler(itemURI);		
	}
}
