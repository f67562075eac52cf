/*
 * Stores or removes one XSLT entry through the XSLT DAO bound to the current transaction. The
 * constructor chosen fixes the deploy mode and decides which fields are set.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.dao.XSLTDAO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys and undeploys XSLT content.
 */
public class TemplateWorker extends TransactionLogItemWorker {

    private static final Logger LOG = LoggerFactory.getLogger(TemplateWorker.class);

    private static final long serialVersionUID = 6368351653159546598L;

    private XSLTContent xslt;

    private int publicationId;
    private int xsltId;


    /**
     * Deploy form: publicationId and xsltId stay 0, and doDeploy reads the publication from the
     * XSLT content itself.
     */
    public TemplateWorker(String transactionId, XSLTContent xslt) {
        super(DeployMode.DEPLOY, transactionId);
        this.xslt = xslt;
    }

    public TemplateWorker(String transactionId, int publicationId, int xsltId) {
        super(DeployMode.UNDEPLOY, transactionId);
        this.publicationId = publicationId;
        this.xsltId = xsltId;
    }

    @Override
    protected void doDeploy() throws ProcessingException,StorageException {
        LOG.debug("Storing XSLTContent " + xslt);
        XSLTDAO xsltDAO = (XSLTDAO) StorageManagerFactory.getDAOForTransaction(xslt.getPublicationId(),StorageTypeMapping.XSLT, getTransactionId());
        xsltDAO.store(xslt);
    }


    @Override
    protected void doUnDeploy() throws ProcessingException,StorageException {
        XSLTDAO xsltDAO = (XSLTDAO) StorageManagerFactory.getDAOForTransaction(this.publicationId,StorageTypeMapping.XSLT, getTransactionId());
        XSLTContent xslt = xsltDAO.findByPrimaryKey(this.publicationId, this.xsltId);
        LOG.debug("Got XSLT " + xslt);
        // Remove runs only when the lookup finds the entry, so undeploying a missing XSLT does
        // nothing beyond the debug log.
        if(xslt != null)
        {

            xsltDAO.remove(this.publicationId, this.xsltId);
        }
    }
}
