/*
 * Writes or removes the stored content of one component presentation within a deployer
 * transaction. On deploy the content DAO is chosen by publication, storage type and the extension
 * of the presentation type, and creates the content. On undeploy the type is not known up front;
 * it is read from the stored presentation meta's output format and mapped through MapperFactory
 * before the matching DAO removes the content. The undeploy therefore needs the meta to still
 * exist: if it is already gone, only a debug message is written and the content is left in place.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the deployer worker for deploying content of Component Presentations.
 *
 */
public class ComponentPresentationWorker extends TransactionLogItemWorker
{
    private final static Logger log = LoggerFactory.getLogger(ComponentPresentationWorker.class);

    /**
     * Serialization UID
     */
    private static final long serialVersionUID = -5548170963270563401L;

    /**
     * The Component Presentation to publish / unpublish
     */
    private ComponentPresentation compPres;

    /**
     * The type of Component Presentation to process
     */
    private ComponentPresentationTypeEnum cpType;

    /**
     * The ids of the Component Presentation to unpublish.
     */
    private int componentId;
    private int publicationId;
    private int templateId;

    /**
     * cpType selects the DAO variant through its extension and is also passed on to create.
     */
    public ComponentPresentationWorker(ComponentPresentation compPres, ComponentPresentationTypeEnum cpType, String transactionId)
    {
        super(TransactionLogItemWorker.DeployMode.DEPLOY, transactionId);
        this.compPres = compPres;
        this.cpType = cpType;
    }

    /**
     * The cpType field stays null here, because undeploy works out the type from the stored meta.
     */
    public ComponentPresentationWorker(int publicationId, int componentId, int templateId, String transactionId)
    {
        super(TransactionLogItemWorker.DeployMode.UNDEPLOY, transactionId);
        this.publicationId = publicationId;
        this.componentId = componentId;
        this.templateId = templateId;

    }
    @Override    protected void doDeploy() throws ProcessingException, StorageException
    {
        // The extension is an extra lookup key, so presentations of different types can be served
        // by different DAOs.
        ComponentPresentationDAO cpDAO = (ComponentPresentationDAO)StorageManagerFactory.getDAOForTransaction(
                compPres.getPublicationId(), StorageTypeMapping.COMPONENT_PRESENTATION, cpType.getExtension(), getTransactionId());
        cpDAO.create(compPres,cpType);
    }

    @Override    protected void doUnDeploy() throws ProcessingException, StorageException
    {        
        ComponentPresentationMetaDAO componentPresentationMetaDAO = (ComponentPresentationMetaDAO)StorageManagerFactory.getDAOForTransaction(publicationId
            , StorageTypeMapping.COMPONENT_PRESENTATION_META, getTransactionId());
        // The meta is looked up by publication, component and template id.
        ComponentPresentationMeta componentPresentationMeta = componentPresentationMetaDAO.findByPrimaryKey(publicationId, componentId,
            templateId);
        
        if (componentPresentationMeta != null)
        {
            String type = componentPresentationMeta.getOutputFormat();
            // This local cpType shadows the field, which is null in an undeploy instance.
            ComponentPresentationTypeEnum cpType = MapperFactory.getComponentPresentationType(type);
            ComponentPresentationDAO cpDAO = (ComponentPresentationDAO)StorageManagerFactory.getDAOForTransaction(publicationId
                , StorageTypeMapping.COMPONENT_PRESENTATION, cpType.getExtension(), getTransactionId());
            // The type is passed to remove as well as used for the DAO lookup.
            cpDAO.remove(publicationId, componentId, templateId,cpType);
        }
        else
        {
            // No exception is thrown when the meta is missing, so the transaction goes on without
            // removing anything.
            log.debug("Could not undeploy ComponentPresentation " + componentId + "/" + templateId + " because no meta-data was found"); 
        }
    }
   
}
