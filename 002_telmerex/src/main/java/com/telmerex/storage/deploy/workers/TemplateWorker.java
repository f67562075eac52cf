/*
 * Stores or removes one XSLT template within a deployment transaction. The deploy constructor
 * keeps the whole XSLTContent; the undeploy constructor keeps only its publication and template
 * ids. Both operations get an XSLT DAO bound to the worker's transaction id.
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
 * Executes operations on Templates.
 * 
 *
 */
public class TemplateWorker extends TransactionLogItemWorker {

	/** UID. */
	private static final long serialVersionUID = 6368351653159546598L;

	/** the logger. */
	private static final Logger log = LoggerFactory.getLogger(TemplateWorker.class);
	
	/**
	 * Set only by the deploy constructor and null in undeploy workers.
	 */
	private XSLTContent xslt;	
	
	/**
	 * Set only by the undeploy constructor; with xsltId it forms the key used to find and remove
	 * the template.
	 */
	private int publicationId;
	private int xsltId;

	/**
	 * Creates an instance for deployment.
	 * 
	 * @param transactionId
	 * @param xslt
	 */
	public TemplateWorker(String transactionId, XSLTContent xslt) {
		// Indicate processing should be deploy mode
		super(DeployMode.DEPLOY, transactionId);
		this.xslt = xslt;
	}	
	
	/**
	 * Creates an instance for undeployment.
	 * 
	 * @param transactionId
	 * @param publicationId
	 * @param xsltId
	 */
	public TemplateWorker(String transactionId, int publicationId, int xsltId) {
		// Indicate processing should be undeploy mode
		super(DeployMode.UNDEPLOY, transactionId);
		this.publicationId = publicationId;
		this.xsltId = xsltId; 
	}
	
	@Override
	protected void doDeploy() throws ProcessingException, StorageException {
		log.debug("Storing XSLTContent " + xslt);
		// The DAO is chosen by the template's own publication id, since the publicationId field
		// stays 0 in deploy mode.
		XSLTDAO xsltDAO = (XSLTDAO) StorageManagerFactory.getDAOForTransaction(xslt.getPublicationId(), StorageTypeMapping.XSLT, getTransactionId());
		xsltDAO.store(xslt);
	}

	@Override
	protected void doUnDeploy() throws ProcessingException, StorageException {	
		XSLTDAO xsltDAO = (XSLTDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.XSLT, getTransactionId());
		XSLTContent xslt = xsltDAO.findByPrimaryKey(publicationId, xsltId);
		log.debug("Got XSLT " + xslt);
		// An absent template is skipped, so undeploying one never stored does nothing.
		if (xslt != null) {
			xsltDAO.remove(publicationId, xsltId);
		}
	}
}
