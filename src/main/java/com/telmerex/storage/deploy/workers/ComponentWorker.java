/*
 * Stores or removes a component's metadata and keeps taxonomy keyword reference counts in step
 * with it. Deploy reads the stored record first and copies its initial publish date into the new
 * one. It then stores the new record and passes old and new records to TaxonomyCounterService.
 * Undeploy passes the old record and null. Each constructor fills only the fields its mode reads,
 * and toString relies on that to decide what to print.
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
 * Worker that deploys/undeploys components
 */
public class ComponentWorker extends TransactionLogItemWorker {

	private static final long serialVersionUID = 4847545077764167222L;

	private ItemMeta componentMeta;

	private int publicationId;

	private int componentId;

	public ComponentWorker( ItemMeta componentMeta, String transactionId) {
		super(DeployMode.DEPLOY, transactionId);
		this.componentMeta = componentMeta;
	}

	public ComponentWorker(int publicationId, int componentId, String transactionId) {
		super(DeployMode.UNDEPLOY, transactionId);
		this.publicationId = publicationId;
		this.componentId = componentId;
	}


    protected void doDeploy() throws ProcessingException, StorageException {
        ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(componentMeta.getPublicationId(), StorageTypeMapping.COMPONENT_META, getTransactionId());
        // There is a special field in ItemMeta for initialPublishDate that needs to be kept if the entity is updated
        ItemMeta oldComponentMeta = itemDAO.findByPrimaryKey(componentMeta.getPublicationId(), componentMeta.getItemId(), ItemTypeSelector.COMPONENT);
        if (oldComponentMeta != null) {
            componentMeta.setInitialPublishDate(oldComponentMeta.getInitialPublishDate());
        }
        // The old record was read before this store, so the count update below can still compare
        // the previous keywords with the new ones.
        itemDAO.store(componentMeta);

        // count number of references to the taxonomy keywords
        TaxonomyCounterService.updateKeywordsReferenceCount(oldComponentMeta, componentMeta, getTransactionId());
    }

    protected void doUnDeploy() throws ProcessingException, StorageException {
        ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_META, this.getTransactionId());

        ItemMeta componentMeta = itemDAO.findByPrimaryKey(publicationId, componentId, ItemTypeSelector.COMPONENT);
        // A record is removed only if one exists, but the count update below runs either way,
        // receiving null as the old record when nothing was stored.
        if (componentMeta != null) {
            itemDAO.remove(publicationId, componentId);
        }

        // count number of references to the taxonomy keywords
        TaxonomyCounterService.updateKeywordsReferenceCount(componentMeta, null, getTransactionId());
    }

	@Override
	public String toString() {
		// Deploy workers carry componentMeta, while undeploy workers hold only the two ids.
		if (componentMeta != null) {
			return "ComponentMetaWorker: [" + componentMeta.getPublicationId() + "-" + componentMeta.getItemId() + "]";
		}
		return "ComponentMetaWorker: [" + this.publicationId + "-" + this.componentId + "]";
	}
}
