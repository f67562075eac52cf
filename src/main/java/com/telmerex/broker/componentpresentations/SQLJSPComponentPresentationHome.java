package com.telmerex.broker.componentpresentations;

import com.telmerex.storage.util.ComponentPresentationTypeEnum;

/**
 * A relational database implementation for the JSPComponentPresentationHome implementations
 * for OracleContentStore and Native XML Data Store for DB2
 */
@Deprecated
public abstract class SQLJSPComponentPresentationHome extends ComponentPresentationHomeBaseLegacy
{

    @Override
    protected ComponentPresentationTypeEnum getComponentPresentationType()
    {
        return ComponentPresentationTypeEnum.JSP;
    }

    /**
     * Null because content lives in database rows, so no file name is built.
     */
    @Override
    protected String getFileExtension()
    {
        return null;
    }
}
