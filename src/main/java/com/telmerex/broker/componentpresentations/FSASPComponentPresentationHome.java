package com.telmerex.broker.componentpresentations;

import com.telmerex.storage.util.ComponentPresentationTypeEnum;

/**
 * Classic ASP File System implementation for ASPComponentPresentation objects with
 * ASP xml markup stored on the file system.
 */
@Deprecated
public class FSASPComponentPresentationHome extends ComponentPresentationHomeBaseLegacy implements ASPComponentPresentationHome
{
    /**
     * Configuration path for the ASP location setting. DEFAULT_FOLDER_NAME is the relative folder
     * name this home returns.
     */
    protected static final String ASP_DCP_CONFIG_NAME = "Dcp/Asp/@Location";
    protected static final String DEFAULT_FOLDER_NAME = "dcp/asp";
    protected static final String FILE_EXTENSION = ".asp";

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
     * Classic ASP and ASP.NET user controls on the file system both report the ASP type.
     */
    @Override
    protected ComponentPresentationTypeEnum getComponentPresentationType()
    {
        return ComponentPresentationTypeEnum.ASP;
    }

}
