package com.telmerex.deployer;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.deploy.StorageDeploymentHandler;
import com.telmerex.storage.deploy.workers.ReferenceEntryWorker;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Deployment Handler is responsible for handling sync of raw data between storage and Content Store.
 * Supports operations related to deploying / undeploying data.</p>
 * <p>No cache of any kind is held by this service.</p>
 */
public class DeploymentHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DeploymentHandler.class);

    private static final TypeHandlerFactory STORAGE_HANDLER_FACTORY = new StorageDeploymentHandler();

    /**
     * Running count of references handed over since the class was loaded, across all threads. It
     * is only read for the debug log and is never reset.
     */
    private static int totalreferences = 0;


    /**
     * Deploys an item, without collecting it's internal references.
     *
     * @param itemURI TCDURI of the item to deploy
     * @param item an Object representation of the item
     * @throws StorageException If there is a problem deploying the representation.
     */
    public static void deploy(TCDURI itemURI, Object item) throws StorageException {
        // With no file and no references, no reference worker is queued for this item.
        deploy(itemURI, item, null, null);
    }

    /**
     * Deploys an item together with its file, without collecting its internal references.
     *
     * @param itemURI TCDURI of the item to deploy
     * @param item an Object representation of the item
     * @param file the file belonging to the item
     * @throws StorageException if there is a problem deploying the item
     */
    public static void deploy(TCDURI itemURI, Object item, File file) throws StorageException {
        deploy(itemURI, item, file, null);
    }

    /**
     * Deploys an item then collects all of its internal references.
     *
     * @param itemURI TCDURI of the item
     * @param item an Object representation of the item
     * @param references Any items referenced from within this item, used for dependencies
     * @throws StorageException If -anything- goes wrong.
     */
    public static void deploy(TCDURI itemURI, Object item, Set<TCDURI> references) throws StorageException {
        deploy(itemURI, item, null, references);
    }

    /**
     * Deploys an item then collects all of its internal references.
     *
     * @param itemURI TCDURI of the item
     * @param item an Object representation of the item
     * @param file the file belonging to the item; may be null
     * @param references Any items referenced from within this item, used for dependencies
     * @throws StorageException If -anything- goes wrong.
     */
    public static void deploy(TCDURI itemURI, Object item, File file, Set<TCDURI> references) throws StorageException {
        // When references are given, a worker for them is queued on the current thread's
        // transaction before the item goes to its type handler. That worker stays queued even when
        // no handler is found. A missing handler is logged, not thrown.
        LOG.debug("Deploying {}.", itemURI);
        if (null != references) {
            // References are recorded against the transaction bound to the current thread, so one
            // must be active here.
            TransactionLog transaction = LocalThreadTransaction.get();
            LOG.debug("Active thread transaction: {}.", transaction.getTransactionId());
            //send references up for storing
            LOG.debug("Handing references from: {} to: {} items", itemURI, references.size());
            totalreferences += references.size();
            LOG.debug("Total tracked references: {}", totalreferences);
            transaction.addTransactionWorker(new ReferenceEntryWorker(itemURI, references, transaction.getTransactionId()));
        }
        TypeHandler handler = getHandler(itemURI);
        if (null != handler) {
            handler.deploy(itemURI, item, file);
        } else {
            LOG.error("Could not find a handler to deploy " + itemURI);
        }
    }

    /**
     * Undeploys an item from storage.
     *
     * @param itemURI TCDURI of the item to undeploy
     * @throws StorageException If the item cannot be undeployed.
     */
    public static void undeploy(TCDURI itemURI) throws StorageException {
        // The item is undeployed first, then a reference worker for it is queued on the thread's
        // transaction. The worker is queued even when no handler was found.
        LOG.debug("Undeploying {}.", itemURI);
        TypeHandler handler = getHandler(itemURI);
        if (null != handler) {
            handler.undeploy(itemURI);
        } else {
            LOG.error("Could not find a handler to undeploy " + itemURI);
        }
        TransactionLog transaction = LocalThreadTransaction.get();
        LOG.debug("Active thread transaction: {}.", transaction.getTransactionId());
        transaction.addTransactionWorker(new ReferenceEntryWorker(itemURI, transaction.getTransactionId()));
    }



    /**
     * <p>Retrieves the Type Handler based on the itemURI passed in.</p>
     *
     * @param itemURI TCDURI of the item being worked upon.
     * @return a TypeHandler which can work on the item.
     */
    private static TypeHandler getHandler(TCDURI itemURI) {
        // Returns null when no handler matches the URI; the callers log that and skip the item.
        LOG.debug("Retrieving typeHandler for itemURI: " + itemURI.toString());
        return HandlerFactory.getTypeHandler(itemURI);
    }

}
