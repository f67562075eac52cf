package com.telmerex.broker.componentpresentations;

import com.telmerex.storage.util.ComponentPresentationTypeEnum;

/**
 * A relational database implementation that can be used for both
 * ASPComponentPresentationHome implementations on OracleContent and Native XML
 * Data Store for DB2
 */
@Deprecated
public abstract class SQLASPComponentPresentationHome extends ComponentPresentationHomeBaseLegacy
{

    @Override
    protected ComponentPresentationTypeEnum getComponentPresentationType()
    {
        return ComponentPresentationTypeEnum.ASP;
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
