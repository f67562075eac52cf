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
 * A TemplateWorker is used to deploy and undeploy XSLT content
 *
 */
public class TemplateWorker extends TransactionLogItemWorker {

    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TemplateWorker.class);

    /**
     * The serial ID
     */
    private static final long serialVersionUID = 6368351653159546598L;

    /**
     * xslt to store
     */
    private XSLTContent xslt;

    /**
     * the namespace id in which it is contained
     */
    private int namespaceId;

    /**
     * the publication to which this xslt belonged
     */
    private int publicationId;

    /**
     * The id of the xslt file to remove
     */
    private int xsltId;

    /**
     * Creates a TemplateWorker which deploys the given XSLT content
     */
    public TemplateWorker(String transactionId, XSLTContent xsltContent) {
        // This constructor always deploys; the id fields stay zero and are not used by doDeploy.
        super(DeployMode.DEPLOY, transactionId);
        xslt = xsltContent;
    }

    /**
     * Creates a TemplateWorker which undeploys the given XSLT
     *
     * @param namespaceId   the namespace ID
     * @param transactionId the transactionID
     * @param publicationId the publication ID
     * @param xsltId        the XSLT ID
     */
    public TemplateWorker(int namespaceId, String transactionId, int publicationId, int xsltId) {
        super(DeployMode.UNDEPLOY, transactionId);
        this.namespaceId = namespaceId;
        this.publicationId = publicationId;
        this.xsltId = xsltId;
    }

    @Override
    protected void doDeploy() throws ProcessingException, StorageException {
        LOG.debug("Storing XSLTContent " + xslt);
        // The DAO is chosen by the XSLT's own publication id; the publicationId field is set only
        // by the undeploy constructor.
        XSLTDAO xsltDAO = (XSLTDAO) StorageManagerFactory.getDAOForTransaction(xslt.getPublicationId(), StorageTypeMapping.XSLT, getTransactionId());
        xsltDAO.store(xslt);
    }

    @Override
    protected void doUnDeploy() throws ProcessingException, StorageException {
        XSLTDAO xsltDAO = (XSLTDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.XSLT, getTransactionId());
        // Removal happens only when the XSLT is found; a missing XSLT is just logged and not
        // treated as an error.
        XSLTContent xslt = xsltDAO.findByPrimaryKey(publicationId, xsltId);
        LOG.debug("Got XSLT " + xslt);
        if (xslt != null) {
            xsltDAO.remove(publicationId, xsltId);
        }
    }


}
