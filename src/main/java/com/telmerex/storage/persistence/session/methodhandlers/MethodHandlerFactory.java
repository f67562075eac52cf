package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.storage.dao.BaseDAO;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MethodHandlerFactory
{
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandlerFactory.class);

    private final List<AbstractMethodHandler> handlers = new ArrayList<>();

    public MethodHandlerFactory(BaseDAO wrappableDAO)
    {
        handlers.add(new GetFileLocationMethodHandler(wrappableDAO));

        handlers.add(new ExecuteQueryMethodHandler(wrappableDAO));
        handlers.add(new LinkInfoReadMethodHandler(wrappableDAO));
        handlers.add(new ReadMethodHandler(wrappableDAO));

        handlers.add(new WriteMethodHandler(wrappableDAO));
    }

    /**
     * Gets the handler for the specified {@link Method}.
     * <p/>
     * If no handlers are found, then this method returns null.
     *
     * @param method the {@link Method} to find a handler for.
     * @return an {@link AbstractMethodHandler} for that method.
     */
    public AbstractMethodHandler getHandler(Method method)
    {
        for (AbstractMethodHandler handler : handlers)
        {
            if (handler.supportsMethod(method))
            {
                LOG.debug("Found method handler: {}", handler.getClass().getSimpleName());
                return handler;
            }
        }

        LOG.debug("No handler found for method: {}", method.getName());
        // Callers must handle null, meaning no handler claims the method.
        return null;
    }
}
