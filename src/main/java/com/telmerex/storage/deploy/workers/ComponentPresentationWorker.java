/*
 * Writes or deletes the rendered content of one component presentation through a DAO chosen by its
 * output type. Deploy receives the type directly and picks the DAO by the type's extension.
 * Undeploy gets only ids, so it reads the presentation metadata to learn the output format. That
 * metadata must still exist in the transaction when this worker runs, or nothing is removed.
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
 * Worker that deploys/undeploys Component Presentations
 */
public class ComponentPresentationWorker extends TransactionLogItemWorker {
    private static final Logger LOG = LoggerFactory.getLogger(ComponentPresentationWorker.class);

    private static final long serialVersionUID = -5548170963270563401L;

    private ComponentPresentation compPres;

    /**
     * Given only on deploy; its extension selects the DAO that stores this format.
     */
    private ComponentPresentationTypeEnum cpType;

    /**
     * This field, publicationId and templateId are set only by the undeploy constructor.
     */
    private int componentId;

    private int publicationId;

    private int templateId;

    public ComponentPresentationWorker(ComponentPresentation compPres,
                                       ComponentPresentationTypeEnum cpType, String transactionId) {
        super(DeployMode.DEPLOY, transactionId);
        this.compPres = compPres;
        this.cpType = cpType;
    }

    public ComponentPresentationWorker(int publicationId, int componentId, int templateId, String transactionId) {
        super(DeployMode.UNDEPLOY, transactionId);
        this.publicationId = publicationId;
        this.componentId = componentId;
        this.templateId = templateId;
    }

    protected void doDeploy() throws ProcessingException, StorageException {


        // The same type is passed both to select the DAO and to create, so the content is stored
        // in the form that matches its format.
        ComponentPresentationDAO cpDAO = (ComponentPresentationDAO) StorageManagerFactory.getDAOForTransaction(compPres.getPublicationId(), StorageTypeMapping.COMPONENT_PRESENTATION, cpType.getExtension(), getTransactionId());

        cpDAO.create(compPres, cpType);
    }

    protected void doUnDeploy() throws ProcessingException, StorageException {
        ComponentPresentationMetaDAO componentPresentationMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, this.getTransactionId());
        ComponentPresentationMeta componentPresentationMeta = componentPresentationMetaDAO.findByPrimaryKey(publicationId, componentId, templateId);
        if (componentPresentationMeta != null) {
            String type = componentPresentationMeta.getOutputFormat();
            // The stored output format is mapped back to the enum, so the DAO and the remove call
            // match how the content was written.
            ComponentPresentationTypeEnum cpType = MapperFactory.getComponentPresentationType(type);
            ComponentPresentationDAO cpDAO = (ComponentPresentationDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION, cpType.getExtension(), this.getTransactionId());
            cpDAO.remove(publicationId, componentId, templateId, cpType);
        } else {
            // Missing metadata is not treated as an error: the worker logs and returns without
            // touching storage.
            LOG.debug("Could not undeploy ComponentPresentation " + componentId + "/" + templateId + " because no meta-data was found");
        }
    }
}
