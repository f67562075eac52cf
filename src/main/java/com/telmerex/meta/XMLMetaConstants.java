/*
 * Holds the element, attribute and date-format names used for XML item metadata.
 */
package com.telmerex.meta;

public final class XMLMetaConstants
{
    public static final String ATTRIBUTE_ID = "id";
    /**
     * Pattern with a quoted literal T between the date and the time, and no time zone or
     * fractional seconds.
     */
    public static final String FORMAT_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String ELEMENT_CUSTOM_META = "custom-meta";
    public static final String ATTRIBUTE_TYPE = "type";
    public static final String ELEMENT_COMPONENT_META = "component-meta";
    public static final String ELEMENT_SCHEMA = "schema";
    public static final String ELEMENT_AUTHOR = "author";
    public static final String ELEMENT_MULTIMEDIA = "isMultimedia";
    public static final String ELEMENT_PAGE_META = "page-meta";
    public static final String ELEMENT_TEMPLATE = "template";
    public static final String ELEMENT_URL_PATH = "url-path";
    public static final String ELEMENT_PATH = "path";


    /**
     * Private, so this constant holder can't be instantiated.
     */
    private XMLMetaConstants()
    {
    }
}
