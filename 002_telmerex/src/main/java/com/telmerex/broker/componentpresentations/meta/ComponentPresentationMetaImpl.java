/*
 * Holds the six values that identify and describe one component presentation as a mutable bean,
 * and reports an estimated memory footprint through ObjectSizeProvider. Equality and hashing use
 * the publication, component and template ids, the template priority and the content type, but not
 * the encoding. Two instances that differ only in encoding are therefore equal and share a hash
 * code.
 */
package com.telmerex.broker.componentpresentations.meta;

import com.telmerex.meta.ComponentPresentationMeta;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

/**
 * Default implementation of {@linkplain ComponentPresentationMeta}.
 */
public class ComponentPresentationMetaImpl implements ComponentPresentationMeta, ObjectSizeProvider {
    private String contentType;
    private int templatePriority;
    private int templateId;
    private int componentId;
    private int publicationId;
    private String encoding;

    /**
     * The arguments run publication, component, template, priority, content type, encoding, which
     * is not the order the fields are declared in, so callers must match this order.
     */
    public ComponentPresentationMetaImpl(int publicationId, int componentId, int templateId, int templatePriority, String contentType, String encoding) {
        this.publicationId = publicationId;
        this.componentId = componentId;
        this.templateId = templateId;
        this.templatePriority = templatePriority;
        this.contentType = contentType;
        this.encoding = encoding;
    }

    public int getObjectSize() {
        // The estimate starts from a fixed base of 28 and adds only the size ObjectSize reports
        // for contentType. The encoding string adds nothing.
        int totalSize = 28;
        totalSize += ObjectSize.sizeofString(contentType); // + contentType String size
        return totalSize;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public int getTemplatePriority() {
        return templatePriority;
    }

    public void setTemplatePriority(int templatePriority) {
        this.templatePriority = templatePriority;
    }

    @Override
    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    @Override
    public int getComponentId() {
        return componentId;
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    @Override
    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    @Override
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any ComponentPresentationMeta implementation can compare equal, because the other side
        // is read only through interface getters.
        if (!(o instanceof ComponentPresentationMeta)) return false;

        ComponentPresentationMeta componentPresentationMeta = (ComponentPresentationMeta) o;

        if (getComponentId() != componentPresentationMeta.getComponentId()) return false;
        if (getPublicationId() != componentPresentationMeta.getPublicationId()) return false;
        if (getTemplateId() != componentPresentationMeta.getTemplateId()) return false;
        if (getTemplatePriority() != componentPresentationMeta.getTemplatePriority()) return false;
        // Content types match when both are null or when equals holds. A null on one side only
        // makes the objects unequal.
        if (getContentType() != null ? !getContentType().equals(componentPresentationMeta.getContentType()) : componentPresentationMeta.getContentType() != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same five values that equals checks, so equal objects hash alike. For
        // example, a null content type with priority 1, template 2, component 3 and publication 4
        // steps through 0, 1, 31, 902 and ends at 26162.
        int result = getContentType() != null ? getContentType().hashCode() : 0;
        result = 29 * result + getTemplatePriority();
        result = 29 * result + getTemplateId();
        result = 29 * result + getComponentId();
        result = 29 * result + getPublicationId();
        return result;
    }

    @Override
    public String toString() {
        // Unlike equals, the text includes encoding, so two equal objects can print differently.
        return new StringBuilder("ComponentPresentationMeta { ")
                .append("contentType=").append(contentType)
                .append(", templatePriority=").append(templatePriority)
                .append(", templateId=").append(templateId)
                .append(", componentId=").append(componentId)
                .append(", publicationId=").append(publicationId)
                .append(", encoding=").append(encoding)
                .append(" }")
                .toString();
    }

}
