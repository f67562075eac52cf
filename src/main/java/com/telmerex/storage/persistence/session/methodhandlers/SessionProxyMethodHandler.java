/*
 * Intercepts each call on a proxied DAO and picks where it runs. A call named getWrapped returns
 * the wrapped DAO itself. When the session manager reports a current preview session, the handler
 * that the MethodHandlerFactory picks for the method runs the call against a session DAO. That DAO
 * has the same type mapping in the internal_cd_session_db storage. Methods with no handler, and
 * every call made outside a session, go straight to the wrapped DAO.
 */
package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.wrapper.utils.MethodHandlerUtils;

import java.lang.reflect.Method;

import javassist.util.proxy.MethodHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide method handling for session proxy objects. <br/>
 * 
 */
public class SessionProxyMethodHandler implements MethodHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SessionProxyMethodHandler.class);

    private final BaseDAO wrappableDAO;
    /**
     * Asked on each call for the invoked method's handler; null means the method has no session
     * handling.
     */
    private final MethodHandlerFactory methodHandlerFactory;

    public SessionProxyMethodHandler(BaseDAO wrappableDAO) {
        this.wrappableDAO = wrappableDAO;
        methodHandlerFactory = new MethodHandlerFactory(wrappableDAO);
    }

    @Override
    public Object invoke(Object self, Method method, Method proceed, Object[] args) throws Throwable {
        Object result = null;
        // Matched by name only, so any overload called getWrapped returns the wrapped DAO without
        // touching the session.
        if (method.getName().equals("getWrapped")) {
            LOG.debug("A method call for the wrapped DAO was intercepted. Returning original DAO");
            result = wrappableDAO;
        } else {
            PreviewSession session = SessionManagerFactory.getSessionManager().getCurrentSession();
            if (session != null) {
                LOG.debug("Intercepted call to '{}' can be redirected to session DAO of type: {}.", method.getName(), wrappableDAO.getTypeMapping());
                AbstractMethodHandler methodHandler = methodHandlerFactory.getHandler(method);
                if (methodHandler != null) {
                    // The session DAO is looked up afresh on each redirected call, so it follows
                    // whatever thread transaction is active then.
                    result = methodHandler.invokeMethod(method, args, session, getSessionDAO());
                } else {
                    LOG.debug("Intercepted call to '{}' does not support redirect to session DAO.", method.getName());
                    result = MethodHandlerUtils.invokeMethod(wrappableDAO, method, args);
                }
            } else {
                LOG.debug("Intercepted call to '{}' while not in session.", method.getName());
                result = MethodHandlerUtils.invokeMethod(wrappableDAO, method, args);
            }
        }
        return result;
    }

    /**
     * The DAO is bound to the thread's transaction id when a transaction is active, and otherwise
     * comes from the storage id alone.
     */
    private BaseDAO getSessionDAO() throws StorageException {
        // Use the current thread's transaction when one is active
        if (LocalThreadTransaction.get() != null) {
            return StorageManagerFactory.getDAOForStorageIdAndTransaction("internal_cd_session_db", wrappableDAO.getTypeMapping(),
                    LocalThreadTransaction.getTransactionId());
        } else {
            return StorageManagerFactory.getDAOForStorageId("internal_cd_session_db", wrappableDAO.getTypeMapping());
        }
    }

}
