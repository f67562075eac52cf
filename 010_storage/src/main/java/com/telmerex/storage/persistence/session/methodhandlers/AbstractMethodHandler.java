package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.model.PreviewSession;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BaseDAO is used without type arguments throughout.
 */
@SuppressWarnings("rawtypes")
abstract class AbstractMethodHandler {
	
	/** the wrapped DAO. */
	protected final BaseDAO wrappableDAO;
	
	private final Logger log = LoggerFactory.getLogger(AbstractMethodHandler.class);
	
	/**
	 * Build a method handler for the selected DAO instance.
	 * 
	 * @param wrappableDAO the wrapped DAO.
	 */
	protected AbstractMethodHandler(BaseDAO wrappableDAO) {
		// The DAO every handler falls back to. It is final, so a handler always wraps the same
		// instance.
		this.wrappableDAO = wrappableDAO;
	}
	
	/**
	 * Invoke a specific method call on the DAO. 
	 * 
	 * @param method the method to invoke.
	 * @param args the set of arguments for the method.
	 * @param session the current preview session.
	 * @param sessionDAO the session equivalent for this DAO.
	 * @return the value returned by the method.
	 * @throws SessionHandlingException if an error occurs while while invoking the intercepted method on the original DAO.
	 */
	abstract Object invokeMethod(Method method, Object[] args, PreviewSession session, BaseDAO sessionDAO) throws SessionHandlingException;
	
	/**
	 * Rewrites the real argument of the session (for write methods), i.e. the real publication id 
	 * in the session publication id (which is composed of the real publication id and the session id).
	 * 
	 * @param session the current preview session
	 * @param annotations the parameter annotations of the method
	 * @param paramNo the parameter index which is supposed to be rewritten
	 * @param argument the argument of the concerned paramter
	 * @return the updated argument value
	 * @throws SessionHandlingException if an error happened.
	 */
	protected Object rewriteRealArgument(PreviewSession session, Annotation[][] annotations, int paramNo, Object argument) throws SessionHandlingException {
        Object rewritenArgument = argument; 
        
        // paramNo must be a valid index into annotations. Only a parameter tagged with
        // ParameterMeta of type PUBLICATION_ID is replaced; any other parameter's argument is
        // returned unchanged.
        for (Annotation annotation : annotations[paramNo]) {
            if (annotation instanceof ParameterMeta) {
                ParameterMeta parameterMeta = (ParameterMeta) annotation;
                if (parameterMeta.type() == ParameterType.PUBLICATION_ID) {
                    log.debug("Original publication ID for write method parameter [{}] is {}.", parameterMeta.type().getParamType(), argument);
                    
                    // The argument is cast to Integer and unboxed. A null argument throws
                    // NullPointerException and a non-Integer throws ClassCastException, and
                    // neither is wrapped in SessionHandlingException.
                    rewritenArgument = SessionManagerFactory.getSessionManager().reserveUniqueSessionPublicationId(session, ((Integer) argument).intValue());
                
                    log.debug("Session-publication ID for write method parameter [{}] is {}.", parameterMeta.type().getParamType(), rewritenArgument);
                }
            }
        }
		
		return rewritenArgument;
	}
	
	/**
	 * Builds an exception for any issue that occurred while executing a method.
	 * 
	 * @param method the invoked method that triggered the error.
	 * @param sessionDAO the session equivalent for this DAO.
	 * @param e the initial exception that triggered the SessionHandlingException.
	 * @return the outgoing exception.
	 */
	protected SessionHandlingException buildSessionException(Method method, BaseDAO sessionDAO, Exception e) {
	    // The error is logged here and also carried in the returned exception. This method only
	    // builds the exception, so the caller must throw it.
	    log.error("An error occured while invoking method '" + method + "' for dao " + sessionDAO, e);
		return new SessionHandlingException("An error occured while invoking method '" + method + "' for dao " + sessionDAO, e);
	}
}
