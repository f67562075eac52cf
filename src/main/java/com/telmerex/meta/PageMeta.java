package com.telmerex.meta;

/**
 * The metadata of a published page.
 */
public interface PageMeta extends Item {

    /**
     * Gets the path of the page file in the storage.
     *
     * @return the path
     */
    String getPath();

    /**
     * Gets the path under which the web site serves the page.
     *
     * @return the URL path, or the storage path when no URL path is set
     */
    String getURLPath();

    /**
     * Gets the id of the page template.
     *
     * @return the template id
     */
    int getTemplateId();

    /**
     * Gets the custom metadata of the page.
     *
     * @return the custom metadata, or null
     */
    CustomMeta getCustomMeta();
}
