package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.data.CharacterData;
import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.model.PreviewSession;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for write operations performed in a preview session.
 */
class WriteMethodHandler extends AbstractMethodHandler {

    private final Logger log = LoggerFactory.getLogger(WriteMethodHandler.class);

    /**
     * Constructor.
     * @param wrappableDAO the wrapped session-aware DAO
     */
    WriteMethodHandler(BaseDAO wrappableDAO) {
        super(wrappableDAO);
    }

    /**
     * Arguments are rewritten to session publication ids before the session DAO call. The result
     * is then mapped back to the real publication id, and the session is extended only after the
     * write returns. Reflection failures become SessionHandlingException and skip the extension.
     */
    @Override
    Object invokeMethod(Method method, Object[] args, PreviewSession previewSession, BaseDAO sessionDAO) throws SessionHandlingException {
        log.debug("Invoking write method: {}.", method.getName());
        try {
            // rewrite object arguments to prepare them write to session
            Object[] rewrittenArguments = rewriteWriteOperationArguments(previewSession, method.getParameterAnnotations(), args);

            // perform actual session write
            Object sessionResult = MethodHandlerUtils.invokeSession(sessionDAO, method, rewrittenArguments);

            // rewrite results to point to normal publication ids rather than session ids
            Object rewritenResult;
            // A null result is returned as null, since there is nothing to map back to a real
            // publication id.
            if (sessionResult != null) {
                Object detachedObject = MethodHandlerUtils.detachObject(sessionResult);
                rewritenResult = MethodHandlerUtils.injectRealPublicationId(previewSession, detachedObject);
            } else {
                rewritenResult = null;
            }

            // extend session on activity
            SessionManagerFactory.getSessionManager().extendSession(previewSession);

            return rewritenResult;
        } catch (IllegalArgumentException iae) {
            throw buildSessionException(method, sessionDAO, iae);
        } catch (IllegalAccessException iae) {
            throw buildSessionException(method, sessionDAO, iae);
        } catch (InvocationTargetException ite) {
            throw buildSessionException(method, sessionDAO, ite);
        }
    }

    /**
     * Builds a new array of the same length, so positions still match the method parameters. Null
     * arguments stay null at their index and are not passed to the per-argument rewrite.
     */
    private Object[] rewriteWriteOperationArguments(PreviewSession previewSession, Annotation[][] annotations, Object[] args)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, SessionHandlingException {
        Object[] rewrittenArguments = new Object[args.length];
        for (int paramNo = 0; paramNo < args.length; paramNo++) {
            if (args[paramNo] != null) {
                rewrittenArguments[paramNo] = rewriteWriteOperationArgument(previewSession, annotations, paramNo, args[paramNo]);
            } else {
                rewrittenArguments[paramNo] = null;
                log.debug("Null argument does not need rewritting.");
            }
        }
        return rewrittenArguments;
    }

    private Object rewriteWriteOperationArgument(PreviewSession previewSession, Annotation[][] annotations, int paramNo, Object argument)
            throws IllegalAccessException, InvocationTargetException, SessionHandlingException {
        Object rewrittenDetachedArgument;
        // The runtime class is tested, so subclasses of BaseEntity or CharacterData are rewritten
        // too. The argument is never null here because the caller handles nulls.
        if (BaseEntity.class.isAssignableFrom(argument.getClass()) || CharacterData.class.isAssignableFrom(argument.getClass())) {
            // for BaseEntity/CharacterData argument, we need to inject the correct id in order to identify
            // we write to a preview session object as opposed to a real object
            rewrittenDetachedArgument = MethodHandlerUtils.detachObject(argument);
            MethodHandlerUtils.injectSessionPublicationId(previewSession, rewrittenDetachedArgument);
        } else if (Collection.class.isAssignableFrom(argument.getClass())) {
            // for collections, we only need to rewrite BaseEntity/CharacterData items
            rewrittenDetachedArgument = MethodHandlerUtils.detachObject(argument);
            Collection<?> collectionArgument = (Collection<?>) rewrittenDetachedArgument;
            for (Object ob : collectionArgument) {
                // Elements must be non-null, since getClass() is called on each one. Elements of
                // other types are left unchanged.
                if (BaseEntity.class.isAssignableFrom(ob.getClass()) || CharacterData.class.isAssignableFrom(ob.getClass())) {
                    MethodHandlerUtils.injectSessionPublicationId(previewSession, ob);
                }
            }
        } else {
            // all other arguments go through the generic argument rewrite
            rewrittenDetachedArgument = rewriteRealArgument(previewSession, annotations, paramNo, argument);
        }
        return rewrittenDetachedArgument;
    }

}
