/*
 * Deploys and undeploys component metadata by queuing ComponentMetaLegacyWorker instances on the
 * current thread's transaction. deploy maps the transport Component's ComponentMeta facade to a
 * storage ComponentMeta through MapperFactory, then passes it along with the URI wrapper and
 * transaction id. undeploy passes only the URI wrapper and transaction id. Nothing is stored until
 * that transaction runs its workers.
 */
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
 * Implementation of the TypeHandler interface for Transport objects
 */
@Deprecated
public class ComponentMetaHandler implements TypeHandler
{
    public ComponentMetaHandler()
    {
        super();
    }

    /**
     * item must be a transport Component, or the cast throws ClassCastException. The mapping runs
     * here, so a mapping failure surfaces during deploy rather than when the worker runs.
     */
    public void deploy(TCDURI componentURI, Object item, File file) throws StorageException
    {
        Component component = (Component) item;

        ComponentMeta newComponentMeta = ((Component) item).getComponentMetaFacade();
        com.telmerex.storage.ComponentMeta cm = MapperFactory.mapComponentMeta(newComponentMeta);

        TransactionLog transaction = LocalThreadTransaction.get();
        transaction.addTransactionWorker(new ComponentMetaLegacyWorker(new TCDURIWrapper(componentURI), cm, transaction.getTransactionId()));
    }

    public void undeploy(TCDURI componentURI) throws StorageException
    {
        TransactionLog transaction = LocalThreadTransaction.get();
        transaction.addTransactionWorker(new ComponentMetaLegacyWorker(new TCDURIWrapper(componentURI), transaction.getTransactionId()));
    }
}
