/*
 * Writes component presentation metadata and its template metadata to storage in a deployer
 * transaction, and removes them on undeploy. The deploy constructor keeps the two metadata objects
 * and the undeploy constructor keeps only numeric keys, so each method needs a worker built by the
 * matching constructor. On undeploy the template metadata is removed only once no component
 * presentation in the publication still uses that template.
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
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.persistence.JPAComponentPresentationMetaDAO;

/**
 * Workers which deals with ComponentPresentationMeta.
 */
public class ComponentPresentationMetaWorker extends TransactionLogItemWorker {

    private static final long serialVersionUID = -5866144621731271157L;

    /**
     * Set only by the undeploy constructor, so these stay zero on a worker built for deploy.
     */
    private int namespaceId;
    private int publicationId;
    private int componentId;
    private int templateId;
    private int itemType;

    /**
     * Set only by the deploy constructor, so these are null on a worker built for undeploy.
     */
    private ComponentPresentationMeta cpMeta;
    private TemplateMeta tMeta;

    public ComponentPresentationMetaWorker(final ComponentPresentationMeta theCPMeta,
                                           final TemplateMeta theTemplateMeta,
                                           final String theTransaction) {
        super(DeployMode.DEPLOY, theTransaction);
        this.cpMeta = theCPMeta;
        this.tMeta = theTemplateMeta;

    }

    public ComponentPresentationMetaWorker(final int theNamespaceId,
                                           final int thePublicationId,
                                           final int theComponentId,
                                           final int theTemplateId,
                                           final int theItemType,
                                           final String theTransaction) {
        super(DeployMode.UNDEPLOY, theTransaction);

        this.namespaceId = theNamespaceId;
        this.publicationId = thePublicationId;
        this.componentId = theComponentId;
        this.templateId = theTemplateId;
        this.itemType = theItemType;
    }

    @Override
    protected void doDeploy() throws ProcessingException, StorageException {
        // Each DAO is looked up with the publication id of the object it stores, together with
        // this worker's transaction id.
        ItemDAO<TemplateMeta> templateMetaDAO = StorageManagerFactory
                .getDAOForTransaction(tMeta.getPublicationId(), StorageTypeMapping.ITEM_META, getTransactionId());

        ComponentPresentationMetaDAO cpMetaDAO = StorageManagerFactory
                .getDAOForTransaction(cpMeta.getPublicationId(),
                                      StorageTypeMapping.COMPONENT_PRESENTATION_META,
                                      getTransactionId());

        // with JPA storage the template meta is detached from the component presentation meta
        if (cpMetaDAO instanceof JPAComponentPresentationMetaDAO) {
            // Only the JPA DAO gets the presentation with its template link cleared. The template
            // metadata is still stored through its own DAO just below, whichever DAO type is in
            // use.
            cpMeta.setTemplateMeta(null);
        }

        templateMetaDAO.store(tMeta);
        cpMetaDAO.store(cpMeta);
    }

    @Override
    protected void doUnDeploy() throws ProcessingException, StorageException {
        ItemDAO<TemplateMeta> templateMetaDAO = StorageManagerFactory
                .getDAOForTransaction(this.publicationId, StorageTypeMapping.ITEM_META, getTransactionId());

        ComponentPresentationMetaDAO cpMetaDAO = StorageManagerFactory
                .getDAOForTransaction(this.publicationId,
                                      StorageTypeMapping.COMPONENT_PRESENTATION_META,
                                      getTransactionId());

        //when undeploying component presentation data, if the last remaining data is removed, the template meta data is removed as well
        cpMetaDAO.remove(this.publicationId, this.componentId, this.templateId);
        // The count runs after the remove, so the row just deleted is not counted. Example:
        // template 7 is used by two presentations in publication 1. Undeploying one leaves a count
        // of 1, and the template stays. Undeploying the second leaves 0, and the template metadata
        // is removed.
        Long cpMetas = cpMetaDAO.findCPMetaCount(this.publicationId, this.templateId);
        if (cpMetas == 0L) {
            templateMetaDAO.remove(this.publicationId, this.templateId, ItemTypeSelector.TEMPLATE);
        }
    }
}
