package com.telmerex.deployer;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.deploy.workers.ReferenceEntryWorker;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds Deployment Type Handlers to handle a specific item (TCDURI)
 */
public class DeploymentHandler
{
	private static Logger log = LoggerFactory.getLogger(DeploymentHandler.class);

	/**
	 * Running count over every deploy call with references in the process; it is never reset or
	 * decreased and is read only by the debug log below.
	 */
	private static int totalreferences = 0;

    /**
	 * Deploys an item (without a file system representation)
	 * 
	 * @param itemURI
	 *            the uniform resource identifier (must not be null)
	 * @param item
	 *            the actual content (must not be null)
	 * 
	 * @throws StorageException
	 *             thrown if the handler fails to deploy the item
	 **/
	public static void deploy(TCDURI itemURI, Object item) throws StorageException
	{
		// Passes null for both file and references, so no reference worker is queued.
		deploy(itemURI, item, null, null);
	}

	/**
	 * Deploys an item (with a file system item)
	 * 
	 * @param itemURI
	 *            the uniform resource identifier (must not be null)
	 * @param item
	 *            the actual content (must not be null)
	 * @param file
	 *            the file that this item was produced from
	 * 
	 * @throws StorageException
	 *             thrown if the handler fails to deploy the item
	 **/
	public static void deploy(TCDURI itemURI, Object item, File file) throws StorageException
	{
		deploy(itemURI, item, file, null);
	}

	/**
	 * Deploys an item (with a set of references)
	 * 
	 * @param itemURI
	 *            the uniform identification (must not be null)
	 * @param item
	 *            the actual content (must not be null)
	 * @param references
	 *            the set of TCDURIs that should be referenced by this TCDURI.
	 * 
	 * @throws StorageException
	 *             thrown if the handler fails to deploy the item
	 **/
	public static void deploy(TCDURI itemURI, Object item, Set<TCDURI> references) throws StorageException
	{
		deploy(itemURI, item, null, references);
	}

	/**
	 * Deploys an item (with a file system item and a set of references)
	 * 
	 * @param itemURI
	 *            the uniform identification (must not be null)
	 * @param item
	 *            the actual content (must not be null)
	 * @param file
	 *            the file that this item was produced from
	 * @param references
	 *            the set of TCDURIs that should be referenced by this TCDURI.
	 * 
	 * @throws StorageException
	 *             thrown if the handler fails to deploy the item
	 **/
	public static void deploy(TCDURI itemURI, Object item, File file, Set<TCDURI> references) throws StorageException
	{
		log.debug("Deploying {}.", itemURI);

		// A null set queues no reference worker; an empty set still queues one.
		if (references != null)
		{
			// A transaction must already be bound to this thread, as its ID is read straight away.
			TransactionLog trans = LocalThreadTransaction.get();

			log.debug("Active thread transaction: {}.", trans.getTransactionId());

			log.debug("Handing references from: {} to: {} items", itemURI, references.size());

			totalreferences += references.size();
			
			log.debug("Total tracked references: {}", totalreferences);

			// Queued before the type handler runs, so it is added even when no handler is found or
			// the handler throws afterwards.
			trans.addTransactionWorker(new ReferenceEntryWorker(itemURI, references, trans.getTransactionId()));
		}

		// A missing handler is only logged; the call still returns normally.
		TypeHandler handler = getHandler(itemURI);
		if (handler != null)
		{
			handler.deploy(itemURI, item, file);
		}
		else
		{
			log.error("Could not find a handler to deploy " + itemURI);
		}
	}

	/**
	 * Undeploys an item
	 * 
	 * @param itemURI
	 *            identifier of the item to be undeployed
	 * 
	 * @throws StorageException
	 */
	public static void undeploy(TCDURI itemURI) throws StorageException
	{
		log.debug("Undeploying {}.", itemURI);

		TypeHandler handler = getHandler(itemURI);
		if (handler != null)
		{
			handler.undeploy(itemURI);
		}
		else
		{
			log.error("Could not find a handler to undeploy " + itemURI);
		}

		// Unlike deploy, the reference worker is queued after the handler and on every call; if
		// handler.undeploy throws, none is queued.
		TransactionLog trans = LocalThreadTransaction.get();

		log.debug("Active thread transaction: {}.", trans.getTransactionId());

		trans.addTransactionWorker(new ReferenceEntryWorker(itemURI, trans.getTransactionId()));
	}

	private static TypeHandler getHandler(TCDURI itemURI)
	{
		return HandlerFactory.getTypeHandler(itemURI);
	}
}
