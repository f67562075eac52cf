/*
 * Stores or removes one component presentation's metadata together with the metadata of its
 * template. Deploy writes the template meta through the item DAO, then the presentation meta
 * through its own DAO. Undeploy removes the presentation meta, then removes the template meta if
 * no presentation of that template remains. Both DAOs come from StorageManagerFactory for the
 * worker's transaction.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.persistence.JPAComponentPresentationMetaDAO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker that deploys/undeploys Component Presentation Meta Data
 */
public class ComponentPresentationMetaWorker extends TransactionLogItemWorker {

    private static final Logger LOG = LoggerFactory.getLogger(ComponentPresentationMetaWorker.class);

    private static final long serialVersionUID = -5866144621731271157L;

    private ComponentPresentationMeta cpMeta;

    private TemplateMeta tMeta;

    /**
     * This field, publicationId and templateId are set only by the undeploy constructor and stay
     * zero on deploy workers.
     */
    private int componentId;

    private int publicationId;

    private int templateId;

    private int itemType;


    public ComponentPresentationMetaWorker(ComponentPresentationMeta cpMeta, TemplateMeta tMeta, String transactionId) {
        super(DeployMode.DEPLOY, transactionId);
        this.cpMeta = cpMeta;
        this.tMeta = tMeta;
    }

    public ComponentPresentationMetaWorker(int publicationId, int componentId, int templateId, int itemType, String transactionId) {
        super(DeployMode.UNDEPLOY, transactionId);
        this.publicationId = publicationId;
        this.componentId = componentId;
        this.templateId = templateId;
        this.itemType = itemType;
    }

    protected void doDeploy()
            throws ProcessingException, StorageException {
        // Update the template meta
        ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(tMeta.getPublicationId(), StorageTypeMapping.ITEM_META, getTransactionId());
        // The item DAO is resolved from the template's publication, and this DAO from the
        // presentation's.
        ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(cpMeta.getPublicationId(), StorageTypeMapping.COMPONENT_PRESENTATION_META, getTransactionId());

        // With the JPA DAO, the template reference is cleared from the presentation meta, so the
        // template is written only through the item DAO call below.
        if (cpMetaDAO instanceof JPAComponentPresentationMetaDAO) {
            cpMeta.setTemplateMeta(null);
        }

        // The template meta is stored before the presentation meta that refers to it.
        itemDAO.store(tMeta);
        cpMetaDAO.store(cpMeta);

    }

    protected void doUnDeploy() throws ProcessingException, StorageException {
        ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.ITEM_META, getTransactionId());
        ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, getTransactionId());
        cpMetaDAO.remove(publicationId, componentId, templateId);
        // If there are no meta's for this template we can remove it
        List<ComponentPresentationMeta> cpMetas = cpMetaDAO.findByTemplate(publicationId, templateId);
        // The lookup ran after the removal, so an empty list means this was the template's last
        // presentation. Example: template 7 used by components 3 and 4 survives the removal of 3
        // and is deleted after the removal of 4.
        if (cpMetas.isEmpty()) {
            itemDAO.remove(publicationId, templateId);
        }
    }
}
