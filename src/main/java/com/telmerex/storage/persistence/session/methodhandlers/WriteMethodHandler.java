/*
 * Runs methods annotated as write or remove operations against the session DAO instead of the
 * wrapped DAO. Each argument is rewritten first. Entities and character data are detached and
 * given the preview session's virtual publication id. Collections are detached and each such
 * element inside them is rewritten. Any other value goes through rewriteRealArgument. The session
 * DAO's result is detached and mapped back to its real publication id, and then the session is
 * extended. Failures from the reflective call are passed to buildSessionException, and its result
 * is thrown.
 */
package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.data.CharacterData;
import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.wrapper.model.WrapperKey;
import com.telmerex.wrapper.utils.MethodHandlerUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Provide method handling for write and remove operations. Arguments are rewritten with the
 * virtual publication identifier before being passed to the session DAO. <BR/>
 * Specialized handling of collections is performed when saving a list / set
 * of items corresponding to one operation. <BR/>
 * 
 */
class WriteMethodHandler extends AbstractMethodHandler {

    private static final Logger LOG = LoggerFactory.getLogger(WriteMethodHandler.class);

    WriteMethodHandler(BaseDAO wrappableDAO) {
        super(wrappableDAO);
    }

    @Override
    boolean supportsMethod(Method method) {
        // A method qualifies if it carries either annotation; a method with neither gets false.
        return method.getAnnotation(WriteOperation.class) != null || method.getAnnotation(RemoveOperation.class) != null;
    }

    @Override
    Object invokeMethod(Method method, Object[] args, PreviewSession previewSession, BaseDAO sessionDAO) throws SessionHandlingException {
        LOG.debug("Invoking write method: {} on DAO: {}", method.getName(), wrappableDAO);
        Object rewritenResult;
        try {
            // The parameter annotations are indexed by parameter position, which matches the
            // positions in args.
            Object[] rewrittenArguments = rewriteWriteOperationArguments(previewSession, method.getParameterAnnotations(), args);
            Object sessionResult = MethodHandlerUtils.invokeMethod(sessionDAO, method, rewrittenArguments);
            // A null result skips detaching and id mapping and is returned as null, but the
            // session is still extended.
            if (sessionResult != null) {
                Object detachedObject = MethodHandlerUtils.detachObject(sessionResult);
                // Arguments were stored under virtual publication ids, so the result is given the
                // real ids before it reaches the caller.
                rewritenResult = MethodHandlerUtils.injectRealPublicationId(
                        new WrapperKey(previewSession.getPublicationMappings(), previewSession.getPreviewSessionId(), "internal_cd_session_db"), detachedObject);
            } else {
                rewritenResult = null;
            }
            // extend session
            SessionManagerFactory.getSessionManager().extendSession(previewSession);
        } catch (IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
            // When the call fails, control leaves before extendSession runs, so the session is not
            // extended.
            throw buildSessionException(method, sessionDAO, e);
        }
        return rewritenResult;
    }

    private Object[] rewriteWriteOperationArguments(PreviewSession previewSession, Annotation[][] annotations, Object[] args) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException, SessionHandlingException {
        // Results go into a new array, so the caller's args array is never written to; null
        // entries stay null at the same position.
        Object[] rewrittenArguments = new Object[args.length];
        for (int paramNo = 0; paramNo < args.length; paramNo++) {
            if (args[paramNo] != null) {
                rewrittenArguments[paramNo] = rewriteWriteOperationArgument(previewSession, annotations, paramNo, args[paramNo]);
            } else {
                rewrittenArguments[paramNo] = null;
                LOG.debug("Null argument does not need rewritting.");
            }
        }
        return rewrittenArguments;
    }

    private Object rewriteWriteOperationArgument(PreviewSession previewSession, Annotation[][] annotations, int paramNo, Object argument)
            throws IllegalAccessException, InvocationTargetException, SessionHandlingException {
        Object rewrittenDetachedArgument;
        // The virtual id is injected into the detached object, and that object, not the original
        // argument, is passed to the session DAO.
        if (BaseEntity.class.isAssignableFrom(argument.getClass()) || CharacterData.class.isAssignableFrom(argument.getClass())) {
            rewrittenDetachedArgument = MethodHandlerUtils.detachObject(argument);
            MethodHandlerUtils.injectVirtualPublicationId(new WrapperKey(previewSession.getPublicationMappings(), previewSession.getPreviewSessionId(),
                    "internal_cd_session_db"), rewrittenDetachedArgument);
        } else if (Collection.class.isAssignableFrom(argument.getClass())) {
            /*
             * A save can take in a collection of objects; only the entities in it
             * get the virtual publication id.
             */
            rewrittenDetachedArgument = MethodHandlerUtils.detachObject(argument);
            // Only elements that are entities or character data get the virtual id; other elements
            // stay as they are in the detached collection.
            Collection<?> collectionArgument = (Collection<?>) rewrittenDetachedArgument;
            for (Object ob : collectionArgument) {
                if (BaseEntity.class.isAssignableFrom(ob.getClass()) || CharacterData.class.isAssignableFrom(ob.getClass())) {
                    MethodHandlerUtils.injectVirtualPublicationId(new WrapperKey(previewSession.getPublicationMappings(), previewSession.getPreviewSessionId(),
                            "internal_cd_session_db"), ob);
                }
            }
        } else {
            // Any other value is passed with all parameter annotations and its position to
            // rewriteRealArgument, whose result takes its place.
            rewrittenDetachedArgument = rewriteRealArgument(previewSession, annotations, paramNo, argument);
        }
        return rewrittenDetachedArgument;
    }

}
