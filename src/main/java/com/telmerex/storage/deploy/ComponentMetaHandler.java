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

/**
 * Saves ComponentMeta in the database.
 */
class ComponentMetaHandler implements TypeHandler {

    public ComponentMetaHandler() {
    }

    /**
     * Prepare ComponentWorker and add to transaction.
     *
     * @param componentURI contains the key data, such as componentId, publicationId
     * @param item         the Component holding the component metadata
     */
    @Override
    public void deploy(TCDURI componentURI, Object item, File file) throws StorageException {
        // The item must be a Component. Any other type fails here with a ClassCastException before
        // anything is added to the transaction.
        Component component = (Component) item;

        ItemDAO itemDAO = (ItemDAO)
                StorageManagerFactory.getDAO(componentURI.getPublicationId(), StorageTypeMapping.COMPONENT_META);
        // The full custom meta is set on the facade before the facade is copied into
        // ComponentMeta, so the stored meta includes it.
        itemDAO.setFullCustomMeta(component.getComponentMetaFacade());

        ComponentMeta newComponentMeta = new ComponentMeta(component.getComponentMetaFacade());

        TransactionLog transaction = LocalThreadTransaction.get();
        transaction.addTransactionWorker(
                new ComponentWorker(newComponentMeta,
                        transaction.getTransactionId())
        );
    }

    /**
     * Add ComponentWorker for undeployment to transaction.
     *
     * @param componentURI contains the key data, such as componentId, publicationId
     */
    @Override
    public void undeploy(TCDURI componentURI) throws StorageException {
        TransactionLog transaction = LocalThreadTransaction.get();
        // Undeploy needs only the publication and item id. The item id is narrowed to int, so
        // values outside the int range wrap.
        transaction.addTransactionWorker(
                new ComponentWorker(componentURI.getPublicationId(),
                        (int) componentURI.getItemId(), transaction.getTransactionId())
        );
    }
}
