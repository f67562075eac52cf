/*
 * Read handler for link-info DAOs that passes true for hideRealResults, so the real DAO is skipped
 * whenever the filtered session collection or query result is non-empty.
 */
package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.LinkInfoDAO;

import java.lang.reflect.Method;

class LinkInfoReadMethodHandler extends ReadMethodHandler
{
    protected LinkInfoReadMethodHandler(BaseDAO wrappableDAO)
    {
        super(wrappableDAO, true);
    }

    @Override
    boolean supportsMethod(Method method)
    {
        return wrappableDAO instanceof LinkInfoDAO && method.getAnnotation(ReadOperation.class) != null;
    }
}
