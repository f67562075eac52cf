/*
 * Supplies the file-system JSP settings to the shared legacy home base: a .jsp file extension, a
 * dcp/jsp default folder and the JSP presentation type, all through overridden hooks of
 * ComponentPresentationHomeBaseLegacy.
 */
package com.telmerex.broker.componentpresentations;

import com.telmerex.storage.util.ComponentPresentationTypeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSP File System implementation for JSPComponentPresentation objects with
 * jsp xml markup stored on the file system.
 */
@Deprecated
public class FSJSPComponentPresentationHome extends ComponentPresentationHomeBaseLegacy implements JSPComponentPresentationHome
{
    private static Logger log = LoggerFactory.getLogger(FSJSPComponentPresentationHome.class);

    protected static final String LOCATION_CONFIG_NAME = "Dcp/Jsp/@Location";

    protected static final String DEFAULT_FOLDER_NAME = "dcp/jsp";

    protected static final String FILE_EXTENSION = ".jsp";

    /**
     * Set only by the one-argument constructor; it stays null when the no-argument constructor is
     * used.
     */
    private String uid = null;

    public FSJSPComponentPresentationHome()
    {
    }

    public FSJSPComponentPresentationHome(String uid)
    {
        this.uid = uid;
    }

    /**
     * Gives JSP files the .jsp extension; the SQL homes return null here instead.
     */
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
        return ComponentPresentationTypeEnum.JSP;
    }

}
