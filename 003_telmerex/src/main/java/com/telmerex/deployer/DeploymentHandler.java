package com.telmerex.deployer;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.deploy.StorageDeploymentHandler;
import com.telmerex.storage.deploy.workers.ReferenceEntryWorker;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to deploy / undeploy items on the storage.
 * The object to be deployed need to implement ItemMetaReader.
 */
public class DeploymentHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(DeploymentHandler.class);
    /**
     * One shared handler factory serves every deploy and undeploy call. Each call asks it for the
     * handler that matches the item URI.
     */
    private static final TypeHandlerFactory STORAGE_HANDLER_FACTORY = new StorageDeploymentHandler();
    /**
     * Running count of references across all deploy calls in this JVM. It is never reset, it is
     * not synchronized, and it is only read by the debug log below.
     */
    private static int totalreferences=0; 
    /**
     * Calls deploy passing null for the file and the reference set.
     * @param itemURI The URI of the item to deploy.
     * @param item The deserialized DOM object to deploy (Must implement ItemMetaReader).
     * @param contentReader A Function that takes a File object and produces an byte array. This byte array holds the data of the deserialized binary item. If the object has no meta or is not a ItemMetaReader this can be null.
     * @param contentWriter A BiConsumer accepting a File object and a byte array. This byte array should be written to disk to complete the deployment of the binary item. If the object has no meta or is not a ItemMetaReader this can be null.
     * @throws StorageException If the deployment fails.
     */
    public static void deploy( TCDURI itemURI, Object item, Function<File, byte[]> contentReader, BiConsumer<File, byte[]> contentWriter ) throws StorageException
    {
        deploy(itemURI, item, null, null, contentReader, contentWriter);
    }

    /**
    * Calls deploy passing null for the reference set.
    * @param itemURI The URI of the item to deploy.
    * @param item The deserialized DOM object to deploy (Must implement ItemMetaReader).
    * @param file The file passed to execute deploy on the object.
    * @param contentReader A Function that takes a File object and produces an byte array. This byte array holds the data of the deserialized binary item. If the object has no meta or is not a ItemMetaReader this can be null.
    * @param contentWriter A BiConsumer accepting a File object and a byte array. This byte array should be written to disk to complete the deployment of the binary item. If the object has no meta or is not a ItemMetaReader this can be null.
    * @throws StorageException If the deployment fails.
    */
    public static void deploy( TCDURI itemURI, Object item, File file, Function<File, byte[]> contentReader, BiConsumer<File, byte[]> contentWriter ) throws StorageException
    {
        deploy( itemURI, item, file, null, contentReader, contentWriter );
    }
    
    /**
    * Calls deploy passing null for the file.
    * @param itemURI The URI of the item to deploy.
    * @param item The deserialized DOM object to deploy (Must implement ItemMetaReader).
    * @param references Set of items that is referenced by this item and should be removed when the item is deleted or undeployed.
    * @param contentReader A Function that takes a File object and produces an byte array. This byte array holds the data of the deserialized binary item. If the object has no meta or is not a ItemMetaReader this can be null.
    * @param contentWriter A BiConsumer accepting a File object and a byte array. This byte array should be written to disk to complete the deployment of the binary item. If the object has no meta or is not a ItemMetaReader this can be null.
    * @throws StorageException If the deployment fails.
    */
    public static void deploy( TCDURI itemURI, Object item, Set<TCDURI> references, Function<File, byte[]> contentReader, BiConsumer<File, byte[]> contentWriter ) throws StorageException
    {
        deploy(itemURI, item, null, references, contentReader, contentWriter);
    }
    
    /**
     * Deploy content of an item into the broker database. 
     * @param itemURI The URI of the item to deploy.
     * @param item The deserialized DOM object to deploy (Must implement ItemMetaReader).
     * @param file The file passed to execute deploy on the object.
     * @param references Set of items that is referenced by this item and should be removed when the item is deleted or undeployed.
     * @param contentReader A Function that takes a File object and produces an byte array. This byte array holds the data of the deserialized binary item. If the object has no meta or is not a ItemMetaReader this can be null.
     * @param contentWriter A BiConsumer accepting a File object and a byte array. This byte array should be written to disk to complete the deployment of the binary item. If the object has no meta or is not a ItemMetaReader this can be null.
     * @throws StorageException if the deployment fails.
     */
    public static void deploy( TCDURI itemURI, Object item, File file, Set<TCDURI> references, Function<File, byte[]> contentReader, BiConsumer<File, byte[]> contentWriter ) throws StorageException
    {
    	LOG.debug("Deploying {}.", itemURI);
        //add references to transaction
        if(references != null)
        {
            // The transaction is looked up only when references are given, so a deploy without
            // references never touches the thread's transaction here.
            TransactionLog transaction = LocalThreadTransaction.get();
            LOG.debug("Active thread transaction: {}.", transaction.getTransactionId());
            LOG.debug("Handing references from: {} to: {} items", itemURI ,references.size());
            // An empty set still adds nothing to the count and still queues a worker.
            totalreferences+=references.size(); 
            LOG.debug("Total tracked references: {}", totalreferences);
            // The reference worker is queued before the handler runs. If handler.deploy then
            // throws, the worker is already on the transaction.
            transaction.addTransactionWorker( new ReferenceEntryWorker( itemURI, references, transaction.getTransactionId() ) );
        }
        
        // A missing handler is only logged, so the call returns normally, and any references
        // queued above stay on the transaction.
        TypeHandler handler = getHandler( itemURI );
        if ( handler != null )
        {
            handler.deploy( itemURI, item, file, contentReader, contentWriter );
        }
        else
        {
            LOG.error( "Could not find a handler to deploy " + itemURI );
        }

    }
    /**
     * Undeploy an item from the broker database.
     * @param itemURI The URI of the item to delete.
     * @throws StorageException if the undeploy fails.
     */
    public static void undeploy( TCDURI itemURI ) throws StorageException
    {
    	LOG.debug("Undeploying {}.", itemURI);
        // Unlike deploy, the handler runs first here. If handler.undeploy throws, no cascading
        // entry is queued.
        TypeHandler handler = getHandler( itemURI );
        if ( handler != null )
        {
            handler.undeploy( itemURI );
        }
        else
        {
            LOG.error( "Could not find a handler to undeploy " + itemURI );
        }
        //add cascading delete entry
        TransactionLog transaction = LocalThreadTransaction.get();
        // The thread's transaction is always fetched, even when no handler was found, so the
        // cascading delete entry is queued in that case too.
        LOG.debug("Active thread transaction: {}.", transaction.getTransactionId());

        // The two-argument worker carries no reference set; it only records the item URI for
        // cascading delete.
        transaction.addTransactionWorker( new ReferenceEntryWorker( itemURI, transaction.getTransactionId() ) );
    }

    private static TypeHandler getHandler( TCDURI itemURI )
    {
    	// toString is called before the factory lookup and even when debug logging is off, so a
    	// null itemURI fails here.
    	LOG.debug("Retrieving typeHandler for itemURI: " + itemURI.toString());
        return STORAGE_HANDLER_FACTORY.getHandler( itemURI );
    }

}
