package com.telmerex.storage.deploy;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.deploy.workers.ComponentWorker;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * ComponentMetaHandler is an implementation of Deployers Type Handler interface.
 * When "deploy" or "undeploy" methods are passed a corresponding "Transaction log item work" instance
 * are added to an active thread transaction.
 */
class ComponentMetaHandler implements TypeHandler {

    /**
     * Instantiates a new component handler.
     */
    public ComponentMetaHandler() {
        super();
    }

    /**
     * Processes component deployment event.
     *
     * @param componentURI           Linkable URI of the component data.
     * @param incomingMetaDataInstance Instance of the body JAXB type.
     * @param incomingMetaData                  File containing meta data
     * @param incomingMetaDataReader  Function that returns contents of the real file from
     *                            provided temporary file.
     * @param incomingMetaDataWriter BiConsumer that writes content to the real file from provided temporary file.
     * @throws StorageException When calling the data access layer results in an error.
     */
    public void deploy(TCDURI componentURI,
                       Object incomingMetaDataInstance,
                       File incomingMetaData,
                       Function<File, byte[]> incomingMetaDataReader,
                       BiConsumer<File, byte[]> incomingMetaDataWriter) throws StorageException {

        // The component instance is the only data source used here. The cast fails with
        // ClassCastException for any other type.
        Component component = (Component) incomingMetaDataInstance;

        // Custom metadata goes to the DAO right away, outside the queued worker, while the
        // component meta itself is only queued below.
        ItemDAO idao = (ItemDAO)StorageManagerFactory.getDAO(componentURI.getPublicationId(), StorageTypeMapping.COMPONENT_META);
        idao.setFullCustomMeta(component.getComponentMetaFacade());

        // This is built from the same facade passed to the DAO above, so both carry the same
        // metadata.
        ComponentMeta newComponentMeta = new com.telmerex.storage.ComponentMeta(component.getComponentMetaFacade());

        // The worker is added to the transaction bound to the current thread, and nothing else is
        // stored here.
        TransactionLog transactionLog = LocalThreadTransaction.get();
        ComponentWorker componentWorker = new ComponentWorker(newComponentMeta, transactionLog.getTransactionId());
        transactionLog.addTransactionWorker(componentWorker);
    }

    /**
     * Processes component undeployment event.
     *
     * @param componentURI Linkable URI of the component data.
     * @throws StorageException When calling the data access layer results in an error.
     */
    public void undeploy(TCDURI componentURI) throws StorageException {
        TransactionLog transactionLog = LocalThreadTransaction.get();
        // Undeploy identifies the component by publication id and by item id narrowed to int.
        ComponentWorker componentWorker = new ComponentWorker(componentURI.getPublicationId(), (int) componentURI.getItemId(), transactionLog.getTransactionId());
        transactionLog.addTransactionWorker(componentWorker);
    }
}
