/*
 * Gives the shared legacy home base the XML file settings: a .xml extension, a dcp/xml default
 * folder and the XML presentation type.
 */
package com.telmerex.broker.componentpresentations;

import com.telmerex.storage.util.ComponentPresentationTypeEnum;

/**
 * File System implementation for XMLComponentPresentation objects with
 * xml markup stored on the file system.
 */
@Deprecated
public class FSXMLComponentPresentationHome extends ComponentPresentationHomeBaseLegacy implements XMLComponentPresentationHome
{
    protected static final String XML_DCP_CONFIG_NAME = "Dcp/Xml/@Location";
    protected static final String FILE_EXTENSION = ".xml";
    protected static final String DEFAULT_FOLDER_NAME = "dcp/xml";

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
        // XML matches SQLXMLComponentPresentationHome, so both the file-based and SQL-based XML
        // homes report the same type.
        return ComponentPresentationTypeEnum.XML;
    }

}
