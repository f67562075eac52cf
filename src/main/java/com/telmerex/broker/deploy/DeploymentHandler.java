package com.telmerex.broker.deploy;

import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.TypeHandlerFactory;
import com.telmerex.util.TCDURI;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the HandlerFactory for the deployment of legacy Broker artifacts.
 * 
 * @deprecated
 */
@Deprecated
public class DeploymentHandler implements TypeHandlerFactory {

	/**
	 * HashMap handlerMapping has TCDTypes as Keys and com.telmerex.deployer.TypeHandler Values.
	 */
	protected Map<Long, TypeHandler> handlerMapping =  new HashMap<Long, TypeHandler>(13);

	/**
	 * Ctor
	 */
	public DeploymentHandler() {
		super();
		// Mappings are filled in the constructor, so getHandler works on any instance without
		// further setup.
		setHandlerMappings();
	}

	/**
	 * Sets mapping between item types and their handlers.
	 */
	private void setHandlerMappings() {
		// Keys are item type values taken from the URI. One handler instance is shared by every
		// URI of its type.
		handlerMapping.put(new Long(1168231104576L), new PageHandler());
		// This is the same key BinaryHandler uses to look up the binary meta home.
		handlerMapping.put(new Long(481036337168L), new BinaryHandler());
		handlerMapping.put(new Long(73014444080L), new ComponentPresentationHandler());
		handlerMapping.put(new Long(206158430224L), new ComponentMetaHandler());
	}

	/* (non-Javadoc)
	 * @see com.telmerex.deployer.TypeHandlerFactory#getHandler(com.telmerex.util.TCDURI)
	 */
	@Override
	public TypeHandler getHandler(TCDURI tcdURI) {
		Long itemType = new Long(tcdURI.getItemType());
		// An unmapped item type returns null, so callers must handle a missing handler.
		TypeHandler result = handlerMapping.get(itemType);
		return result;
	}

}
