/*
 * Mutable bean that holds the context for rendering a link: namespace, publication, page,
 * component, component template, its priority, the anchor and the page URL. equals accepts any
 * LinkInfo implementation and compares five ids and the anchor. hashCode sums the same values,
 * which keeps it consistent with equals. getObjectSize gives a size estimate for
 * ObjectSizeProvider callers.
 */
package com.telmerex.storage.mapper;

import com.telmerex.linking.LinkInfo;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

/**
 * Bean for link info. Link info contains the context needed to render links between pages.
 */
public class LinkInfoImpl implements LinkInfo, ObjectSizeProvider {
    private int namespaceId;
    private int anchor;
    private int publicationId;
    private int componentTemplatePriority;
    private int componentTemplateId;
    private int componentId;
    private int pageId;
    private String pageURL;

    /**
     * Leaves every int at 0 and pageURL null until the setters fill them in.
     */
    public LinkInfoImpl() {
    }

    public LinkInfoImpl(int namespaceId, int publicationId, int pageId, int componentId,
            int componentTemplateId, int componentTemplatePriority, int anchor, String pageURL) {
        this.namespaceId = namespaceId;
        this.publicationId = publicationId;
        this.pageId = pageId;
        this.componentId = componentId;
        this.componentTemplateId = componentTemplateId;
        this.componentTemplatePriority = componentTemplatePriority;
        this.anchor = anchor;
        this.pageURL = pageURL;
    }

    /**
     * Gets the object size of this LinkInfoImpl in bytes
     *
     * @return Returns the metadata object size in bytes
     * @see com.telmerex.util.ObjectSizeProvider#getObjectSize()
     */
    public int getObjectSize() {
        // Fixed base plus the size of pageURL, the only reference field.
        int size = 40 + ObjectSize.sizeofString(pageURL);
        return size;
    }

    @Override
    public int getNamespaceId() {
        return namespaceId;
    }

    @Override
    public int getPublicationId() {
        return publicationId;
    }

    /**
     * There is no setter for namespaceId, so it can only be set through the full constructor. The
     * other ids and the anchor can change afterwards, which also changes the object's equals and
     * hashCode.
     */
    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    @Override
    public int getComponentTemplatePriority() {
        return componentTemplatePriority;
    }

    public void setComponentTemplatePriority(int componentTemplatePriority) {
        this.componentTemplatePriority = componentTemplatePriority;
    }

    @Override
    public int getComponentTemplateId() {
        return componentTemplateId;
    }

    public void setComponentTemplateId(int componentTemplateId) {
        this.componentTemplateId = componentTemplateId;
    }

    @Override
    public int getComponentId() {
        return componentId;
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    @Override
    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    @Override
    public String getPageURL() {
        return pageURL;
    }

    public void setPageURL(String pageURL) {
        this.pageURL = pageURL;
    }

    @Override
    public int getAnchor() {
        return anchor;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    @Override
    public boolean equals(Object o) {
        // null and any object that is not a LinkInfo fail this instanceof test and fall through to
        // false.
        if (o instanceof LinkInfo) {
            LinkInfo other = (LinkInfo) o;
            if (getNamespaceId() != other.getNamespaceId())
                return false;
            if (getPublicationId() != other.getPublicationId())
                return false;
            if (getPageId() != other.getPageId())
                return false;
            if (getComponentId() != other.getComponentId())
                return false;
            if (getComponentTemplateId() != other.getComponentTemplateId())
                return false;

            // componentTemplatePriority and pageURL take no part in equality, so two links that
            // differ only in URL or priority are equal.
            return getAnchor() == other.getAnchor();

        }
        return false;
    }

    @Override
    public int hashCode() {
        // A plain sum of the fields that equals compares, with int overflow wrapping. Different
        // links can share a hash: pageId 1 with componentId 2 and pageId 2 with componentId 1 both
        // sum to 3.
        return namespaceId + anchor + publicationId + componentTemplateId
                + componentId + pageId;
    }

    @Override
    public String toString() {
        // The value labelled path is pageURL.
        return "LinkInfoImpl[namespaceId=" + namespaceId + ";publicationId=" + publicationId + ";pageId="
                + pageId + ";componentId=" + componentId + ";componentTemplateId=" + componentTemplateId
                + ";componentTemplatePriority=" + componentTemplatePriority + ";anchor=" + anchor
                + ";path=" + pageURL + "]";
    }
}
