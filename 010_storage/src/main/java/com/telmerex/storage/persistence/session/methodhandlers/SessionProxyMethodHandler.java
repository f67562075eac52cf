/*
 * Intercepts every call on a proxied DAO and decides where it goes. With no current preview
 * session, calls pass straight to the wrapped DAO; with one, a session DAO of the same type
 * mapping is fetched, transactional when the thread has a LocalThreadTransaction, and the call is
 * routed by method name and annotation to the read handler, the write handler, a file-location
 * lookup or the wrapped DAO. Both handlers are built once in the constructor around the same
 * wrapped DAO.
 */
package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.broker.querying.filter.ResultFilter;
import com.telmerex.broker.querying.generators.QueryConstructor;
import com.telmerex.broker.querying.generators.dao.QueryDAO;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.persistence.session.SessionItemStateUtil;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.storage.session.model.PreviewSessionItem;

import java.lang.reflect.Method;

import javassist.util.proxy.MethodHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy method handler that redirects DAO calls to the session DAO for reading and writing objects
 * while a preview session is active.
 *
 */
public class SessionProxyMethodHandler implements MethodHandler {

	private final BaseDAO wrappableDAO;
	private final ReadMethodHandler readHandler;
	private final WriteMethodHandler writeHandler;

	private final Logger log = LoggerFactory.getLogger(SessionProxyMethodHandler.class);

	public SessionProxyMethodHandler(BaseDAO wrappableDAO) {
		this.wrappableDAO = wrappableDAO;
		this.readHandler = new ReadMethodHandler(wrappableDAO);
		this.writeHandler = new WriteMethodHandler(wrappableDAO);
	}

	/**
	 * getWrapped is answered before any session lookup, so it returns the wrapped DAO whether or
	 * not a session is active.
	 */
	@Override
	public Object invoke(Object self, Method method, Method original, Object[] args) throws Throwable {

		// Calls asking for the wrapped DAO get the original DAO.
		if (method.getName().equals("getWrapped")) {
			log.debug("A method call for the wrapped DAO was intercepted. Returning orignal DAO");
			return wrappableDAO;
		}

		Object result;

		// When a session exists, the call is redirected to the session DAO where supported.
		PreviewSession session = SessionManagerFactory.getSessionManager().getCurrentSession();
		if (session != null) {
			log.debug("Intercepted call to '{}' can be redirected to session DAO of type: {}.", method.getName(), wrappableDAO.getTypeMapping());

			// Get the session DAO. If a transaction is running, get the transactional DAO
			BaseDAO sessionDAO = null;
			if (LocalThreadTransaction.get() != null){
				sessionDAO = StorageManagerFactory.getDAOForStorageIdAndTransaction("internal_cd_session_db", wrappableDAO.getTypeMapping(),LocalThreadTransaction.getTransactionId());
			} else{
				sessionDAO = StorageManagerFactory.getDAOForStorageId("internal_cd_session_db", wrappableDAO.getTypeMapping());
			}

			// Name checks come before the annotation checks, so getFileLocation and executeQuery
			// take these paths whatever annotations they carry.
			if (method.getName().equals("getFileLocation")) {
				result = handleCpLocation(method, session, args);
			} else if ("executeQuery".equals(method.getName())) {
				// The incoming arguments are turned into one QueryConstructor and the call is
				// re-expressed as QueryDAO.executeQuery(QueryConstructor, ResultFilter); args[3]
				// is passed as the filter, so this path needs at least four arguments.
				QueryConstructor constructor = SessionQueryDAOUtil.getQueryConstructor(args, sessionDAO);
				Method newMethod = QueryDAO.class.getMethod("executeQuery", QueryConstructor.class, ResultFilter.class);

				result = readHandler.invokeMethod(newMethod, new Object[] { constructor, args[3] }, session, sessionDAO);
			} else if (method.getAnnotation(ReadOperation.class) != null) {
				result = readHandler.invokeMethod(method, args, session, sessionDAO);
			} else if (method.getAnnotation(WriteOperation.class) != null ||
					method.getAnnotation(RemoveOperation.class) != null) {
				result = writeHandler.invokeMethod(method, args, session, sessionDAO);
			} else {
				log.debug("Intercepted call to '{}' does not support redirect to session DAO.", method.getName());
				// Methods carrying none of the three annotations run unchanged on the wrapped DAO
				// even inside a session.
				result = MethodHandlerUtils.invokeOriginal(wrappableDAO, method, args);
			}
		} else {
			log.debug("Intercepted call to '{}' while not in session.", method.getName());
			result = MethodHandlerUtils.invokeOriginal(wrappableDAO, method, args);
		}

		return result;
	}

	/**
	 * Returns the session file path when the component presentation in args[0] has a session item
	 * whose state is not NONE and whose file path is set; otherwise the wrapped DAO computes the
	 * location. For example, a presentation whose session item has state NONE falls back to the
	 * wrapped DAO even if a path is stored.
	 */
	private Object handleCpLocation(Method method, PreviewSession session, Object[] args) throws Throwable {
		// Special case for FILE loading based on an existing CP method
		ComponentPresentation cp = (ComponentPresentation) args[0];
		String itemKey = SessionItemStateUtil.buildObjectKey(cp);
		PreviewSessionItem itemState = SessionManagerFactory.getSessionManager().getSessionItem(session, itemKey);
		if (itemState != null && itemState.getPreviewSessionState() != SessionItemState.NONE.getIntValue() && itemState.getFilePath() != null) {
			log.debug("Returning CP session filepath: {}", itemState.getFilePath());
			return itemState.getFilePath();
		} else {
			return MethodHandlerUtils.invokeOriginal(wrappableDAO, method, args);
		}
	}

}
