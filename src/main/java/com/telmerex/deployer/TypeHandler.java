package com.telmerex.deployer;

import com.telmerex.broker.StorageException;
import com.telmerex.util.TCDURI;

import java.io.File;

/**
 * Interface definition for an object which can perform operations on a supported
 * type of object: generally Component, Page or Binary.
 */
public interface TypeHandler {

    /**
     * Deploys an item to storage.
     *
     * @param itemURI TCDURI of the item to deploy
     * @param item an Object representation of the item
     * @param file the file belonging to the item; may be null
     * @throws StorageException if the item cannot be deployed
     */
    public void deploy(TCDURI itemURI, Object item, File file) throws StorageException;

    /**
     * Undeploys an item from storage.
     *
     * @param itemURI TCDURI of the item to undeploy
     * @throws StorageException If the item cannot be undeployed.
     */
    public void undeploy(TCDURI itemURI) throws StorageException;

}
