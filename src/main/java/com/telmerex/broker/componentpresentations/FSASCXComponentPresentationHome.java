package com.telmerex.broker.componentpresentations;

import com.telmerex.storage.util.ComponentPresentationTypeEnum;

/**
 * ASP.NET User Controls File System implementation for ASPComponentPresentation objects with
 * Ascx xml markup stored on the file system.
 */
@Deprecated
public class FSASCXComponentPresentationHome extends ComponentPresentationHomeBaseLegacy implements ASPComponentPresentationHome
{
    /**
     * Extension this home uses for its stored files; the folder below is a relative path with
     * forward slashes.
     */
    protected static final String FILE_EXTENSION = ".ascx";
    protected static final String DEFAULT_FOLDER_NAME = "dcp/ascx";

    @Override
    protected String getFileExtension()
    {
        return FILE_EXTENSION;
    }

    public String getDefaultFolderName()
    {
        return DEFAULT_FOLDER_NAME;
    }

    /**
     * Reports ASP rather than ASCX. The SQL-backed ASCX home reports ASCX, so the two ASCX homes
     * differ in type.
     */
    @Override
    protected ComponentPresentationTypeEnum getComponentPresentationType()
    {
        return ComponentPresentationTypeEnum.ASP;
    }

}
