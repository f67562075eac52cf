/*
 * Intercepts each call on a proxied DAO and, when the call belongs to a Deployer Deploy or
 * Undeploy transaction with a current undo transaction, lets the first matching undo handler back
 * up affected data. It then forwards the call to the DAO. The constructor splits a CachedBaseDAO
 * into its wrapped DAO, which is used by the handlers, by getWrapped and for the undo DAO's type
 * mapping, and the cached DAO, which receives every forwarded call. Backup runs before forwarding,
 * so a handler that throws stops the call from reaching storage.
 */
package com.telmerex.storage.persistence.undo.methodhandlers;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.caching.CachedBaseDAO;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.model.undo.UndoTransaction;
import com.telmerex.storage.persistence.undo.UndoHandlingException;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.transaction.TransactionLog;
import com.telmerex.storage.transaction.TransactionSource;
import com.telmerex.storage.undo.UndoServiceFactory;
import com.telmerex.storage.util.DAOUtil;
import com.telmerex.wrapper.utils.MethodHandlerUtils;

import java.lang.reflect.Method;

import javassist.util.proxy.MethodHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide handling for methods invocations on a proxied {@link BaseDAO} instance on undo transaction enabled storage.
 */
public class UndoProxyMethodHandler implements MethodHandler {
    private static final Logger LOG = LoggerFactory.getLogger(UndoProxyMethodHandler.class);

    private final BaseDAO wrappableDAO;
    private final BaseDAO cachedBaseDAO;
    private final UndoProxyMethodHandlerFactory undoProxyMethodHandlerFactory;

    /**
     * Constructs a new instance of this class with given {@link BaseDAO} instance.
     *
     * @param wrappableDAO the instance of the {@link BaseDAO} to be wrapped for undo storage functionality.
     */
    public UndoProxyMethodHandler(BaseDAO wrappableDAO) {
        // For a CachedBaseDAO, forwarded calls still go through the cache while the handler
        // factory works on the unwrapped DAO. Any other DAO fills both roles.
        if (wrappableDAO instanceof CachedBaseDAO) {
            this.cachedBaseDAO = wrappableDAO;
            this.wrappableDAO = ((CachedBaseDAO) wrappableDAO).getWrapped();
        } else {
            this.cachedBaseDAO = wrappableDAO;
            this.wrappableDAO = wrappableDAO;
        }
        this.undoProxyMethodHandlerFactory = new UndoProxyMethodHandlerFactory(this.wrappableDAO);
    }

    public Object invoke(Object self, Method method, Method original, Object[] args) throws Throwable {
        // getWrapped is answered from the proxy itself, with no backup and no forwarding.
        if (method.getName().equals("getWrapped")) {
            //calls to getWrapped are answered with the unwrapped DAO
            LOG.debug("A method call for the wrapped DAO was intercepted. Returning orignal DAO");
            return wrappableDAO;
        }
        // A call outside a Deployer transaction, or with no current undo transaction, skips the
        // backup and is only forwarded.
        if(isTransactionInitiatedByDeployer()){
            UndoTransaction undoTransaction = getUndoTransaction();
            if(undoTransaction != null) {
                BaseDAO undoDAO = getUndoDAO();
                AbstractMethodHandlerForUndo handler = undoProxyMethodHandlerFactory.getHandler(method, args);
                if (handler != null){
                    handler.invokeMethod(method, args, undoDAO, undoTransaction);
                }
            }
        }
        return MethodHandlerUtils.invokeMethod(cachedBaseDAO, method, args);
    }

    private boolean isTransactionInitiatedByDeployer(){
        TransactionLog transactionLog = LocalThreadTransaction.get();
        // Every condition must hold: a thread-local transaction log with a storage transaction id,
        // DEPLOYER as source, and a deployer transaction whose action is exactly "Deploy" or
        // "Undeploy".
        if ( transactionLog != null  && transactionLog.getStorageTransactionId() != null
                && TransactionSource.DEPLOYER.equals(transactionLog.getTransactionSource())
                && transactionLog.getDeployerTransaction() != null
                && ("Deploy".equals(transactionLog.getDeployerTransaction().getDeployerAction())
                || "Undeploy".equals(transactionLog.getDeployerTransaction().getDeployerAction()))){
            LOG.trace("Transaction is initiated by Deployer.");
            return true;
        }
        LOG.trace("Transaction is not initiated by Deployer.");
        return false;
    }

    private UndoTransaction getUndoTransaction() throws UndoHandlingException {
        return UndoServiceFactory.getUndoService().getCurrentUndoTransaction();
    }

    private BaseDAO getUndoDAO() throws StorageException {
        // The undo DAO is looked up by the undo storage name and the unwrapped DAO's type mapping.
        return DAOUtil.getRightDAO("internal_cd_undo_db", wrappableDAO.getTypeMapping());
    }

}
