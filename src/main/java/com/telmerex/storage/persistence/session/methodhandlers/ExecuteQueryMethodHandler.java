package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.querying.filter.ResultFilter;
import com.telmerex.broker.querying.generators.QueryConstructor;
import com.telmerex.broker.querying.generators.dao.QueryDAO;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.persistence.session.SessionHandlingException;

import java.lang.reflect.Method;

/**
 * Handler class for the QueryDAO.executeQuery method. This handler
 * builds a new QueryConstructor instance for the session-db and
 * delegates to the read handler, which merges the internal_cd_deliver_db
 * result and the internal_cd_session_db result on non removed entries.
 */

class ExecuteQueryMethodHandler extends AbstractMethodHandler
{
    private final ReadMethodHandler readHandler;

    public ExecuteQueryMethodHandler(BaseDAO wrappableDAO)
    {
        super(wrappableDAO);

        readHandler = new ReadMethodHandler(wrappableDAO);
    }

    @Override
    boolean supportsMethod(Method method)
    {
        // Matches by name only, so every overload named executeQuery on any wrapped DAO is routed
        // here.
        return method.getName().equals("executeQuery");
    }

    @Override
    Object invokeMethod(Method method, Object[] args,
                        PreviewSession session, BaseDAO sessionDAO) throws
            SessionHandlingException
    {
        QueryConstructor constructor;

        try
        {
            constructor = SessionQueryDAOUtil.getQueryConstructor(args, sessionDAO);
        }
        catch (StorageException e)
        {
            throw new SessionHandlingException(e);
        }

        // Dynamically get the QueryDAO.executeQuery method
        Method newMethod;
        try
        {
            // The read handler invokes this method on both the session DAO and the real DAO with
            // (constructor, filter). The lookup therefore needs the exact two-argument signature.
            newMethod =
                    QueryDAO.class.getMethod("executeQuery",
                            QueryConstructor.class, ResultFilter.class
                    );
        }
        catch (SecurityException | NoSuchMethodException e)
        {
            throw new SessionHandlingException(e);
        }

        // args[3] is passed on as the ResultFilter. The incoming call must supply at least four
        // arguments, the fourth being a ResultFilter or null.
        return readHandler.invokeMethod(newMethod,
                new Object[] {constructor, args[3]},
                session, sessionDAO);
    }
}
