package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.session.SessionManagerFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for method handlers. All method handlers should inherit
 * from this class.
 * <p/>
 * The MethodHandlerFactory determines which method handler should be used
 * for a method.
 *
 */
abstract class AbstractMethodHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(AbstractMethodHandler.class);

    // The real dao, used to get the real result from internal_cd_deliver_db
    protected final BaseDAO wrappableDAO;

    /**
     * The wrapped DAO is fixed for the handler's lifetime. Handlers fall back to it when the
     * session holds no answer.
     */
    protected AbstractMethodHandler(BaseDAO wrappableDAO)
    {
        this.wrappableDAO = wrappableDAO;
    }

    /**
     * Checks if the handler implementation supports the specified {@link Method}.
     *
     * @param method the {@link Method} to check for support.
     * @return true if this handler should be used for the specified method.
     */
    abstract boolean supportsMethod(Method method);

    /**
     * Invokes the specified method on the specified sessionDAO instance, and
     * performs any additional handling to cope with the session model.
     *
     * @param method     the {@link Method} to invoke.
     * @param args       the arguments for the method.
     * @param sessionDAO the {@link BaseDAO} instance to invoke the method on.
     * @return the result of invoking the method.
     */
    abstract Object invokeMethod(final Method method, final Object[] args,
                                 final PreviewSession session, final BaseDAO sessionDAO)
            throws SessionHandlingException;

    /**
     * Utility method which allows a method handler to replace real arguments with
     * session coped arguments. For instance, the Publication Id of deliver
     * is replaced with an integer publication Id of the "proper" publication for
     * the session.
     *
     * @param previewSession the preview session caches
     * @param annotations    Annotations of the method
     * @param i              The parameter number of the argument to be modified
     * @param argument       The original argument passed to the method
     * @return The new argument to use for this parameter.
     * @throws SessionHandlingException Thrown if rewriting this argument failed.
     */
    protected Object rewriteRealArgument(final PreviewSession previewSession,
                                         final Annotation[][] annotations, int i,
                                         final Object argument) throws SessionHandlingException
    {
        // An argument without a ParameterMeta named publicationId is returned unchanged.
        Object rewrittenArgument = argument;

        for (Annotation annotation : annotations[i])
        {
            if (annotation instanceof ParameterMeta)
            {
                ParameterMeta aParam = (ParameterMeta) annotation;
                // Only the parameter name decides rewriting. Other ParameterMeta names and other
                // annotation types are ignored.
                if ("publicationId".equals(aParam.name()))
                {
                    LOG.debug("Original publication ID for write method parameter [{}] is {}.",
                            aParam.type().getParamType(), argument);

                    // The argument is cast to Integer, so any other non-null type throws
                    // ClassCastException. If a parameter carries several matching annotations,
                    // each reserves an ID from the original argument and the last one is kept.
                    rewrittenArgument = SessionManagerFactory.getSessionManager().reserveUniqueSessionPublicationId(previewSession,
                            (Integer) argument);

                    LOG.debug("Session-publication ID for write method parameter [{}] is {}.",
                            aParam.type().getParamType(), rewrittenArgument);
                }
            }
        }

        return rewrittenArgument;
    }

    /**
     * Logs the failure and returns the wrapping exception rather than throwing it. Callers write
     * "throw buildSessionException(...)", so the compiler sees that branch end.
     */
    protected SessionHandlingException buildSessionException(Method method, BaseDAO sessionDAO, Exception e1)
    {
        LOG.error("An error occured while invoking method '{}' for dao {}", method, sessionDAO, e1);
        return new SessionHandlingException("An error occured while invoking method '" + method + "' for dao " + sessionDAO, e1);
    }
}
