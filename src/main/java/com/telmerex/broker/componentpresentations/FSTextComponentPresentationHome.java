/*
 * Gives the shared legacy home base the plain-text file settings: a .txt extension, a dcp/txt
 * default folder and the TXT presentation type.
 */
package com.telmerex.broker.componentpresentations;

import com.telmerex.storage.util.ComponentPresentationTypeEnum;

/**
 * File System implementation for ComponentPresentation objects with
 * text content stored on the file system.
 */
@Deprecated
public class FSTextComponentPresentationHome extends ComponentPresentationHomeBaseLegacy
{
    protected static final String TEXT_DCP_CONFIG_NAME = "Dcp/Txt/@Location";
    protected static final String FILE_EXTENSION = ".txt";
    protected static final String DEFAULT_FOLDER_NAME = "dcp/txt";

    @Override
    protected String getFileExtension()
    {
        return FILE_EXTENSION;
    }

    public String getDefaultFolderName()
    {
        return DEFAULT_FOLDER_NAME;
    }

    @Override
    protected ComponentPresentationTypeEnum getComponentPresentationType()
    {
        // TXT matches the type reported by SQLTextComponentPresentationHome, so the file and
        // database text homes report the same kind.
        return ComponentPresentationTypeEnum.TXT;
    }

}
