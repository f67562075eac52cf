package com.telmerex.broker.deploy;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.meta.ComponentMeta;
import com.telmerex.storage.deploy.workers.ComponentMetaLegacyWorker;
import com.telmerex.storage.deploy.workers.TCDURIWrapper;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.util.TCDURI;

import java.io.File;

/**
 * Call to 'Deploy' Component Meta, for use with legacy workers.
 * 
 * @deprecated
 */
@Deprecated
public class ComponentMetaHandler implements TypeHandler {

	/**
	 * @see com.telmerex.deployer.TypeHandler deploy(TCDURI, Object, File)
	 * 
	 * @param uri  TCDURI component uri.
	 * @param newItem  Object The item corresponding to the holder to be deployed
	 * @param file  File The file corresponding to the binary data
	 * @throws StorageException
	 *           Exception if the deploy object is not of correct type.
	 */
	@Override
	public void deploy(TCDURI uri, Object newItem, File file) throws StorageException {
		// Map the transported component meta onto the storage component meta
		Component componentMeta = (Component) newItem;
		// newItem must be a Component. Any other type throws ClassCastException before a worker is
		// queued.
		ComponentMeta newComponentMeta = ((Component) newItem).getComponentMetaFacade();
		// The worker receives the storage form of the meta, mapped from the transport facade.
		com.telmerex.storage.ComponentMeta cm = MapperFactory.mapComponentMeta(newComponentMeta);

		// This method only queues a worker on the current thread's transaction. The worker carries
		// that transaction's id.
		TransactionLog transaction = LocalThreadTransaction.get();
		transaction.addTransactionWorker(new ComponentMetaLegacyWorker(new TCDURIWrapper(uri), cm,
				transaction.getTransactionId()));
	}

	/**
	 * @see com.telmerex.deployer.TypeHandler#undeploy(TCDURI)
	 * 
	 * @param uri  TCDURI component uri.
	 * @throws StorageException
	 *           Exception if any problem occurs whilst accessing home objects.
	 */
	@Override
	public void undeploy(TCDURI uri) throws StorageException {
		TransactionLog transaction = LocalThreadTransaction.get();
		// The undeploy worker takes only the URI and transaction id.
		transaction
				.addTransactionWorker(new ComponentMetaLegacyWorker(new TCDURIWrapper(uri), transaction
						.getTransactionId()));
	}

}
