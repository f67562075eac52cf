package com.telmerex.deployer;

import com.telmerex.broker.StorageException;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * The interface for type handlers.
 */
public interface TypeHandler
{
    /**
     * Deploy the data and store it in the database.
     * @param itemURI The URI of the item to deploy.
     * @param item The deserialized DOM object to deploy (Must implement ItemMetaReader).
     * @param file The file passed to execute deploy on the object.
     * @param contentReader A Function that takes a File object and produces an byte array. This byte array holds the data of the deserialized binary item. If the object has no meta or is not a ItemMetaReader this can be null.
     * @param contentWriter A BiConsumer accepting a File object and a byte array. This byte array should be written to disk to complete the deployment of the binary item. If the object has no meta or is not a ItemMetaReader this can be null.
     */
    void deploy( TCDURI itemURI, Object item, File file, Function<File, byte[]> contentReader, BiConsumer<File, byte[]> contentWriter ) throws StorageException;
    /**
     * Undeploy the data from the database.
     * @param itemURI The URI of the item to undeploy.
     */
    void undeploy( TCDURI itemURI ) throws StorageException;
}
