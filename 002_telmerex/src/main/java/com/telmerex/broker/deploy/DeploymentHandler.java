package com.telmerex.broker.deploy;

import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.TypeHandlerFactory;
import com.telmerex.util.TCDURI;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps item types to their legacy type handlers.
 * @deprecated
 */
@Deprecated
public class DeploymentHandler implements TypeHandlerFactory
{
    /**
     * Keys are item type values from TCDURI.getItemType(), boxed as Long. One handler instance per
     * type is shared by all callers.
     */
    protected Map<Long,TypeHandler> handlerMapping = new HashMap<Long,TypeHandler>(13);

    /**
     * Creates a new instance of <code>DeploymentHandler</code>.
     */
    public DeploymentHandler()
    {
        setHandlerMappings();
    }

    private void setHandlerMappings()
    {
        // A type with no entry here makes getHandler return null.
        handlerMapping.put(new Long(1168231104576L), new PageHandler());
        handlerMapping.put(new Long(481036337168L), new BinaryHandler());
        handlerMapping.put(new Long(73014444080L), new ComponentPresentationHandler());
        handlerMapping.put(new Long(206158430224L), new ComponentMetaHandler());
    }

    /**
     * Factory method for returning the handler for the item type of the given URI.
     * @param uri the item URI
     * @return the handler, or null if none is mapped for the item type
     */
    public TypeHandler getHandler(TCDURI uri)
    {
        // Boxed as Long so it equals the map keys; a boxed Integer with the same value would never
        // match.
        Long itemType = new Long(uri.getItemType());
        TypeHandler result = handlerMapping.get(itemType);
        return result;
    }
}
