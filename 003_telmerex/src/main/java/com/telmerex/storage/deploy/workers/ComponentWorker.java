/*
 * Stores or removes the metadata of one component in a deployer transaction, and keeps keyword
 * reference counts in step through TaxonomyCounterService. Deploy first reads any stored earlier
 * version and carries over its initial publish date. It then passes the old and new metadata to
 * the counter service. Undeploy passes the removed metadata and null. The constructor used sets
 * the mode and decides which fields are filled, and toString relies on that to choose its output.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.services.TaxonomyCounterService;

/**
 * Workers which deals with ComponentMeta.
 */
public class ComponentWorker extends TransactionLogItemWorker {

    private static final long serialVersionUID = 4847545077764167222L;

    private int publicationId;
    private int componentId;
    /**
     * Null on an undeploy worker. The publication and component ids are zero on a deploy worker.
     */
    private ItemMeta componentMeta;

    /**
     * constructor for store transaction.
     *
     * @param theComponentMeta  component meta
     * @param theTransaction    the transaction
     */
    public ComponentWorker(final ItemMeta theComponentMeta, final String theTransaction) {
        super(DeployMode.DEPLOY, theTransaction);
        this.componentMeta = theComponentMeta;
    }

    /**
     * constructor for remove transaction.
     *
     * @param thePublicationId    publication id
     * @param theComponentId      component id
     * @param theTransaction      the transaction
     */
    public ComponentWorker(final int thePublicationId, final int theComponentId,
                           final String theTransaction) {
        super(DeployMode.UNDEPLOY, theTransaction);
        this.publicationId = thePublicationId;
        this.componentId = theComponentId;
    }


    @Override
    protected void doDeploy() throws ProcessingException, StorageException {
        ItemDAO<ItemMeta> itemDAO = StorageManagerFactory.getDAOForTransaction(
                componentMeta.getPublicationId(),
                StorageTypeMapping.COMPONENT_META,
                getTransactionId());

        // Null when the component was never deployed. In that case the new metadata keeps its own
        // initial publish date, and the counter service gets null as the old value.
        ItemMeta oldComponentMeta = itemDAO.findByPrimaryKey(componentMeta.getPublicationId(),
                                                             componentMeta.getItemId(),
                                                             ItemTypeSelector.COMPONENT);

        if (oldComponentMeta != null) {
            // Keep the initial publish date of the already deployed component.
            componentMeta.setInitialPublishDate(oldComponentMeta.getInitialPublishDate());
        }

        itemDAO.store(componentMeta);
        // Called after the store with the previous version, which may be null, alongside the new
        // one.
        TaxonomyCounterService.updateKeywordsReferenceCount(oldComponentMeta, componentMeta, getTransactionId());

    }

    @Override
    protected void doUnDeploy() throws ProcessingException, StorageException {
        ItemDAO<ItemMeta> itemDAO = StorageManagerFactory
                .getDAOForTransaction(
                        this.publicationId,
                        StorageTypeMapping.COMPONENT_META,
                        getTransactionId());

        ItemMeta componentMeta = itemDAO.findByPrimaryKey(publicationId, componentId,
                                                          ItemTypeSelector.COMPONENT);

        // The remove is skipped when nothing is stored. The counter update below still runs, and
        // then it gets null for both the old and new value.
        if (componentMeta != null) {
            itemDAO.remove(this.publicationId, this.componentId, ItemTypeSelector.COMPONENT);
        }

        TaxonomyCounterService.updateKeywordsReferenceCount(componentMeta, null, getTransactionId());
    }

    @Override
    public String toString() {
        // Example: a deploy worker for component 42 in publication 3 returns "ComponentMetaWorker:
        // [3-42]". An undeploy worker formats its two stored ids the same way.
        if (this.componentMeta != null) {
            return "ComponentMetaWorker: [" + this.componentMeta.getPublicationId()
                    + "-" + this.componentMeta.getItemId() + "]";
        } else {
            return "ComponentMetaWorker: [" + this.publicationId + "-" + this.componentId + "]";
        }
    }
}
