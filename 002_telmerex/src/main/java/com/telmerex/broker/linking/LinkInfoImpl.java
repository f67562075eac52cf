package com.telmerex.broker.linking;

import com.telmerex.linking.LinkInfo;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

/**
 * Link information between a component and a page.
 */
public class LinkInfoImpl implements LinkInfo, ObjectSizeProvider {
    /** ID of the anchor in the page. */
    private int anchor;

    /** Publication ID.*/
    private int publicationId;

    /** Component template priority.*/
    private int componentTemplatePriority;

    /** Component template ID.*/
    private int componentTemplateId;

    /** Component ID.*/
    private int componentId;

    /** Page ID.*/
    private int pageId;

    /** Page URL.*/
    private String pageURL;

    /**
     * Constructor.
     * @param publicationId publication ID
     * @param pageId page ID
     * @param componentId component ID
     * @param componentTemplateId component template ID
     * @param componentTemplatePriority component template priority
     * @param anchor anchor ID
     * @param pageURL page URL
     */
    public LinkInfoImpl(int publicationId,
                        int pageId,
                        int componentId,
                        int componentTemplateId,
                        int componentTemplatePriority,
                        int anchor,
                        String pageURL) {
        // Parameter order (publication, page, component, template, priority, anchor, URL) differs
        // from the field declaration order, so callers must follow the signature.
        this.publicationId = publicationId;
        this.pageId = pageId;
        this.componentId = componentId;
        this.componentTemplateId = componentTemplateId;
        this.componentTemplatePriority = componentTemplatePriority;
        this.anchor = anchor;
        this.pageURL = pageURL;
    }

    /**
     * Blank Constructor.
     */
    public LinkInfoImpl() {
    }

    /**
     * {@inheritDoc}
     */    
    public int getObjectSize() {
        // Estimated size is a fixed 36 bytes plus the size of pageURL, so only the URL length
        // changes the result.
        return 4 * 9 + ObjectSize.sizeofString(this.pageURL);
    }
    /**
     * Get the ID of the Publication.
     * @return publication id
     * {@inheritDoc}
     */
    public int getPublicationId() {
        return this.publicationId;
    }

    /**
     * Set the ID of the Publication, for internal usage only.
     * @param publicationId publication id
     */
    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    /**
     * Get the component template priority.
     * @return component template priority
     * {@inheritDoc}
     */
    public int getComponentTemplatePriority() {
        return this.componentTemplatePriority;
    }

    /**
     * Set the component template priority, for internal usage only.
     * @param componentTemplatePriority component template priority
     */
    public void setComponentTemplatePriority(int componentTemplatePriority) {
        this.componentTemplatePriority = componentTemplatePriority;
    }


    /**
     * Get the ID of the Component Template.
     * @return component template id
     * {@inheritDoc}
     */
    public int getComponentTemplateId() {
        return this.componentTemplateId;
    }

    /**
     * Set the ID of the Component Template.
     * @param componentTemplateId component template id
     */
    public void setComponentTemplateId(int componentTemplateId) {
        this.componentTemplateId = componentTemplateId;
    }


    /**
     * Get the ID of the Component.
     * @return component id
     * {@inheritDoc}
     */
    public int getComponentId() {
        return this.componentId;
    }

    /**
     * Set the ID of the Component, for internal usage only.
     * @param componentId component id
     */
    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }


    /**
     * Get the ID of the Page.
     * @return page id
     * {@inheritDoc}
     */
    public int getPageId() {
        return this.pageId;
    }

    /**
     * Set the ID of the Page.
     * @param pageId page id
     */
    public void setPageId(int pageId) {
        this.pageId = pageId;
    }


    /**
     * Get the URL of the Page.
     * @return page URL
     * {@inheritDoc}
     */
    public String getPageURL() {
        return this.pageURL;
    }

    /**
     * Set the URL of the Page.
     * @param pageURL page URL
     */
    public void setPageURL(String pageURL) {
        this.pageURL = pageURL;
    }


    /**
     * Get the anchor of the link.
     * @return anchor ID
     * {@inheritDoc}
     */
    public int getAnchor() {
        return this.anchor;
    }

    /**
     * Set the anchor of the link.
     * @param anchor anchor ID
     */
    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    /**
     * Check whether another object is logically the same as this link info.
     * @param o object to compare
     * @return true if the IDs of the objects are equal, false otherwise
     * {@inheritDoc}
     */
    public boolean equals(Object o) {
        // Any LinkInfo implementation can compare equal, not only LinkInfoImpl. A null argument
        // fails instanceof and returns false.
        if (o instanceof LinkInfo) {
            LinkInfo second = (LinkInfo) o;
            if (this.getPublicationId() != second.getPublicationId()) {
                return false;
            }
            if (this.getPageId() != second.getPageId()) {
                return false;
            }
            if (this.getComponentId() != second.getComponentId()) {
                return false;
            }
            if (this.getComponentTemplateId() != second.getComponentTemplateId()) {
                return false;
            }
            // Template priority and pageURL are not compared, so two links differing only in those
            // are equal and collapse into one entry in a set.
            if (this.getAnchor() != second.getAnchor()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Get the hash code for the object, based on the same IDs as equals.
     * @return hash code
     * {@inheritDoc}
     */
    public int hashCode() {
        // Sums exactly the five fields equals compares, so equal objects hash equally. The sum
        // wraps silently on int overflow. Example: anchor 1, publication 2, template 3, component
        // 4, page 5 gives 15, and any rearrangement of those values gives 15 too.
        return this.anchor
               + this.publicationId
               + this.componentTemplateId
               + this.componentId
               + this.pageId;
    }

    /**
     * Get the string representation of the object.
     * @return string
     */
    public String toString() {
        // pageURL is printed under the label "path".
        return "LinkInfoImpl[publicationId=" + publicationId
               + ";pageId=" + pageId
               + ";componentId=" + componentId
               + ";componentTemplateId=" + componentTemplateId
               + ";componentTemplatePriority=" + componentTemplatePriority
               + ";anchor=" + anchor
               + ";path=" + pageURL
               + "]";
    }
}
