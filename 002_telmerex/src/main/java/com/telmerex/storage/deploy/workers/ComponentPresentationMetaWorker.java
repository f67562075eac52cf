/*
 * Stores or removes the metadata of one component presentation, together with the metadata of its
 * template, as a step of a deployer transaction. Each constructor fixes the mode given to the base
 * class and fills only its own fields, so doDeploy works from the meta objects and doUnDeploy from
 * the plain ids. Every DAO is looked up from StorageManagerFactory by publication, storage type
 * and transaction id. Undeploy removes dynamic links first, then the presentation meta, and then
 * the template meta once no presentation meta refers to that template.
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
import com.telmerex.storage.dao.DynamicLinkDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.persistence.JPAComponentPresentationMetaDAO;
import com.telmerex.util.TCMURI;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentPresentationMetaWorker extends TransactionLogItemWorker
{
    private static final long serialVersionUID = -5866144621731271157L;
    /**
     * cpMeta and tMeta are set only by the deploy constructor; the int ids below are set only by
     * the undeploy constructor and stay 0 otherwise.
     */
    private ComponentPresentationMeta cpMeta;
    private TemplateMeta tMeta;
    private int componentId;
    private int publicationId;
    private int templateId;
    private int itemType;
    private static final Logger log = LoggerFactory.getLogger(ComponentPresentationMetaWorker.class);


    public ComponentPresentationMetaWorker(ComponentPresentationMeta cpMeta, TemplateMeta tMeta, String transactionId)
    {
        super(TransactionLogItemWorker.DeployMode.DEPLOY, transactionId);
        this.cpMeta = cpMeta;
        this.tMeta = tMeta;
    }

    /**
     * itemType is used only to build the URI whose dynamic links are removed on undeploy.
     */
    public ComponentPresentationMetaWorker(int publicationId, int componentId, int templateId, int itemType, String transactionId)
    {
        super(TransactionLogItemWorker.DeployMode.UNDEPLOY, transactionId);
        this.publicationId = publicationId;
        this.componentId = componentId;
        this.templateId = templateId;
        this.itemType = itemType;
    }

    @Override    protected void doDeploy() throws ProcessingException, StorageException
    {
        // Each DAO is resolved for the publication of the object it will store.
        ItemDAO itemDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(tMeta.getPublicationId(),StorageTypeMapping.ITEM_META, getTransactionId());
        ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO)StorageManagerFactory.getDAOForTransaction(cpMeta.getPublicationId(),StorageTypeMapping.COMPONENT_PRESENTATION_META, getTransactionId());
        // The JPA DAO gets the meta without its template meta; the template meta is stored on its own below
        if (cpMetaDAO instanceof JPAComponentPresentationMetaDAO)
            cpMeta.setTemplateMeta(null);
        itemDAO.store(tMeta);
        cpMetaDAO.store(cpMeta);
    }

    @Override    protected void doUnDeploy() throws ProcessingException, StorageException
    {
    	// These ids come from the undeploy constructor, so this method needs an instance built
    	// with it.
    	ItemDAO itemDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.ITEM_META, getTransactionId());
        ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, getTransactionId());

        DynamicLinkDAO dynamicLinkDAO = null;
        // A failed dynamic link DAO lookup is logged at debug level and does not stop the
        // undeploy; link removal is then skipped.
        try
        {
            dynamicLinkDAO = (DynamicLinkDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.DYNAMIC_LINK, getTransactionId());
        }
        catch (StorageException e)
        {
            log.debug("Error looking up the dynamic link dao");
        }

        if (dynamicLinkDAO != null)
        {
            dynamicLinkDAO.remove(new TCMURI(publicationId, componentId, itemType, 0));
        }

        // The meta is removed before the template check below, so the presentation being
        // undeployed no longer counts as a user of the template.
        cpMetaDAO.remove(publicationId, componentId, templateId);

        // Remove TemplateMeta, when no more ComponentPresentationMeta for this template exists
        List<ComponentPresentationMeta> cpMetas = cpMetaDAO.findByTemplate(publicationId, templateId);
  
        // Example: components 5 and 6 both use template 20; undeploying 5/20 leaves 6/20 in the
        // list, so the template meta stays, and undeploying 6/20 afterwards empties the list and
        // removes it.
        if(cpMetas.isEmpty()) {
        	itemDAO.remove(publicationId, templateId);
        }
    }
}
