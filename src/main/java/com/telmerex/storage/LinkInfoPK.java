/*
 * Value class holding the five key columns of a LinkInfo row; it is that entity's @IdClass and the
 * object LinkInfo.getPK returns. Equality and hash cover all five ints, so keys built separately
 * from the same row values find the same entry in maps and in the persistence context.
 */
package com.telmerex.storage;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a {@link LinkInfo}: a component presentation at a position on a page.
 */
public class LinkInfoPK implements Serializable {

    private static final long serialVersionUID = 1L;

    private int publicationId;

    private int pageId;

    private int componentId;

    private int templateId;

    private int componentPosition;

    /**
     * No-argument constructor for the persistence provider, which creates the key empty and then
     * fills it through the setters.
     */
    public LinkInfoPK() {
    }

    public LinkInfoPK(int publicationId, int pageId, int componentId, int templateId, int componentPosition) {
        this.publicationId = publicationId;
        this.pageId = pageId;
        this.componentId = componentId;
        this.templateId = templateId;
        this.componentPosition = componentPosition;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getComponentId() {
        return componentId;
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public int getComponentPosition() {
        return componentPosition;
    }

    public void setComponentPosition(int componentPosition) {
        this.componentPosition = componentPosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes, so an instance of a subclass never equals a LinkInfoPK, even
        // with the same values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LinkInfoPK that = (LinkInfoPK) o;
        return publicationId == that.publicationId && pageId == that.pageId && componentId == that.componentId
                && templateId == that.templateId && componentPosition == that.componentPosition;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps equal keys in the same
        // hash bucket.
        return Objects.hash(publicationId, pageId, componentId, templateId, componentPosition);
    }

    @Override
    public String toString() {
        // Prints all five fields in declaration order, so two keys that differ only in position
        // show it directly.
        return "LinkInfoPK{publicationId=" + publicationId + ", pageId=" + pageId + ", componentId=" + componentId
                + ", templateId=" + templateId + ", componentPosition=" + componentPosition + '}';
    }
}
