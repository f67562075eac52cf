/*
 * Holds an ordered list of undo handlers that all share one unwrapped DAO, and picks the handler
 * for a call. Order sets precedence, because the first handler that accepts the call is used.
 */
package com.telmerex.storage.persistence.undo.methodhandlers;

import com.telmerex.storage.dao.BaseDAO;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UndoProxyMethodHandlerFactory {
    private static final Logger LOG = LoggerFactory.getLogger(UndoProxyMethodHandlerFactory.class);
    private final List<AbstractMethodHandlerForUndo> handlers;

    public UndoProxyMethodHandlerFactory(BaseDAO wrappableDAO) {
        this.handlers = new ArrayList<>();
        handlers.add(new TaxonomyMethodHandlerForUndo(wrappableDAO));
        handlers.add(new StructureGroupMethodHandlerForUndo(wrappableDAO));
        handlers.add(new BinaryMethodHandlerForUndo(wrappableDAO));
        handlers.add(new RemoveMethodHandlerForUndo(wrappableDAO));
        handlers.add(new WriteMethodHandlerForUndo(wrappableDAO));
    }

    /**
     * Returns the first handler whose supportsMethod is true, or null when none accepts, so the
     * proxy forwards the call without backup.
     */
    public AbstractMethodHandlerForUndo getHandler(Method method, Object[] args){
        for(AbstractMethodHandlerForUndo handler: handlers){
            if(handler.supportsMethod(method, args)){
                LOG.debug("Found method handler: {}", handler.getClass().getSimpleName());
                return handler;
            }
        }
        LOG.debug("No handler found for method: {}", method.getName());
        return null;
    }
}
