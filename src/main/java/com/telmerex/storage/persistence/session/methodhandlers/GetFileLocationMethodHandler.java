/*
 * Answers getFileLocation calls for a preview session by building a key from the component
 * presentation passed as the only argument and looking up the session item for that key. If the
 * item's state is anything other than NONE and it has a file path, that session path is returned.
 * Otherwise the call falls through to the wrapped real DAO by reflection. Any reflection failure
 * is wrapped in a SessionHandlingException.
 */
package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.model.session.PreviewSessionItem;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.persistence.session.SessionItemStateUtil;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.wrapper.utils.MethodHandlerUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles CD getFileLocation() methods to host them from the correct location in
 * the preview session.
 *
 */
class GetFileLocationMethodHandler extends AbstractMethodHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(GetFileLocationMethodHandler.class);

    public GetFileLocationMethodHandler(BaseDAO wrappableDAO)
    {
        super(wrappableDAO);
    }

    @Override
    boolean supportsMethod(Method method)
    {
        // Matching is by name only, so every overload called getFileLocation is routed here, and
        // the handler reads nothing but args[0].
        return method.getName().equals("getFileLocation");
    }

    @Override
    Object invokeMethod(Method method, Object[] args, PreviewSession session, BaseDAO sessionDAO) throws SessionHandlingException
    {
        // The original method takes only one argument!
        ComponentPresentation cp = (ComponentPresentation) args[0];

        String itemKey = SessionItemStateUtil.buildObjectKey(cp);

        // The stored state is an int, so it is compared against the int value of
        // SessionItemState.NONE rather than against the enum itself.
        PreviewSessionItem itemState = SessionManagerFactory.getSessionManager().getSessionItem(session, itemKey);

        // return session-based filepath if available
        if (itemState.getPreviewSessionState() != SessionItemState.NONE.getIntValue() && itemState.getFilePath() != null)
        {
            LOG.debug("Returning CP session filepath: {}", itemState.getFilePath());
            return itemState.getFilePath();
        }

        // otherwise return deliver db file location
        try
        {
            // The real DAO gets the caller's original arguments unchanged, because no session
            // rewriting is applied on this path.
            return MethodHandlerUtils.invokeMethod(wrappableDAO, method, args);
        }
        catch (IllegalArgumentException | InvocationTargetException | IllegalAccessException e)
        {
            throw new SessionHandlingException(e);
        }
    }
}
