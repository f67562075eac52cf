/*
 * Picks the TypeHandler for a deployed item by looking up the URI's item type in a fixed map
 * filled once in the constructor.
 */
package com.telmerex.storage.deploy;

import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.TypeHandlerFactory;
import com.telmerex.util.TCDURI;

import java.util.HashMap;
import java.util.Map;

public class StorageDeploymentHandler implements TypeHandlerFactory {

    protected Map<Long, TypeHandler> handlerMapping;

    public StorageDeploymentHandler() {
        // HashMap rounds the initial capacity of 9 up to 16, with a resize threshold of 12, so the
        // nine entries below never trigger a resize.
        this.handlerMapping = new HashMap<Long, TypeHandler>(9);
        setHandlerMappings();
    }

    // Keys are the item types returned by TCDURI.getItemType()
    private void setHandlerMappings() {
        handlerMapping.put(1168231104576L, new PageHandler());
        handlerMapping.put(206158430224L, new ComponentMetaHandler());
        handlerMapping.put(481036337168L, new BinaryHandler());
        handlerMapping.put(73014444080L, new ComponentPresentationHandler());
        handlerMapping.put(160L, new TemplateHandler());
        handlerMapping.put(8L, new SchemaHandler());
        handlerMapping.put(281474976710720L, new TaxonomyHandler());
        // Two item types share taxonomy handling, each with its own TaxonomyHandler instance.
        handlerMapping.put(4L, new TaxonomyHandler());
        handlerMapping.put(1L, new PublicationHandler());
    }


    @Override
    public TypeHandler getHandler(TCDURI uri) {
        Long itemType = uri.getItemType();
        // Returns null for any item type not mapped above.
        return handlerMapping.get(itemType);
    }
}
