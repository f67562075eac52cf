package com.telmerex.broker.componentpresentations;

import com.telmerex.storage.util.ComponentPresentationTypeEnum;

/**
 * A relational database implementation that can be used for both
 * XMLComponentPresentationHome implementations on OracleContent and Native XML
 * Data Store for DB2
 */
@Deprecated
public abstract class SQLXMLComponentPresentationHome extends ComponentPresentationHomeBaseLegacy
{
    @Override
    protected ComponentPresentationTypeEnum getComponentPresentationType()
    {
        return ComponentPresentationTypeEnum.XML;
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
