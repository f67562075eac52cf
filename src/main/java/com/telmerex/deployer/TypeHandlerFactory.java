package com.telmerex.deployer;

import com.telmerex.util.TCDURI;

/**
 * Interface to a factory which returns an object which can process a certain type of
 * object (for example, Components, Pages or Binaries)
 */
public interface TypeHandlerFactory {

    /**
     * Instantiates a TypeHandler object which can operate on the item provided.
     *
     * @param itemURI URI of the item being worked upon
     * @return TypeHandler object which can work on Components, Pages or Binaries
     */
    public TypeHandler getHandler(TCDURI itemURI);

}
