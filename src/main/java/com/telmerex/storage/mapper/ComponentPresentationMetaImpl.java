/*
 * Holds the metadata of one component presentation: the publication, component and template it
 * joins, the template priority, and the content type and encoding of its output. Values come in
 * through the constructor and can be changed through setters. Equality and hashing read them
 * through the getters, so an instance can equal any ComponentPresentationMeta with matching
 * values.
 */
package com.telmerex.storage.mapper;

import com.telmerex.meta.ComponentPresentationMeta;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

public class ComponentPresentationMetaImpl implements ComponentPresentationMeta, ObjectSizeProvider {
    private String contentType;
    private int templatePriority;
    private int templateId;
    private int componentId;
    private int publicationId;
    private String encoding;

    public ComponentPresentationMetaImpl(int publicationId, int componentId, int templateId, int templatePriority, String contentType,
                                            String encoding) {
        this.publicationId = publicationId;
        this.componentId = componentId;
        this.templateId = templateId;
        this.templatePriority = templatePriority;
        this.contentType = contentType;
        this.encoding = encoding;
    }

    /**
     * Estimated as a fixed 28 plus what ObjectSize.sizeofString reports for the content type.
     */
    public int getObjectSize() {
        return 28 + ObjectSize.sizeofString(contentType);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getTemplatePriority() {
        return templatePriority;
    }

    public void setTemplatePriority(int templatePriority) {
        this.templatePriority = templatePriority;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public int getComponentId() {
        return componentId;
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @SuppressWarnings("all")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Accepts any ComponentPresentationMeta implementation, not only this class, and gives
        // false for null because instanceof is false for it.
        if (!(o instanceof ComponentPresentationMeta)) return false;

        final ComponentPresentationMeta componentPresentationMeta = (ComponentPresentationMeta) o;

        // The three ids and the priority are compared first, then the content type, where null
        // equals only null. Encoding is not compared, so presentations that differ only in
        // encoding are equal.
        if (getComponentId() != componentPresentationMeta.getComponentId()) return false;
        if (getPublicationId() != componentPresentationMeta.getPublicationId()) return false;
        if (getTemplateId() != componentPresentationMeta.getTemplateId()) return false;
        if (getTemplatePriority() != componentPresentationMeta.getTemplatePriority()) return false;
        if (getContentType() != null
                ? !getContentType().equals(componentPresentationMeta.getContentType())
                : componentPresentationMeta.getContentType() != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same five values that equals compares, so equal objects get equal hashes.
        // Example: null content type, priority 1, template 2, component 3 and publication 4 step
        // through 0, 1, 31 and 902 to 26162.
        int result;
        result = (getContentType() != null ? getContentType().hashCode() : 0);
        result = 29 * result + getTemplatePriority();
        result = 29 * result + getTemplateId();
        result = 29 * result + getComponentId();
        result = 29 * result + getPublicationId();
        return result;
    }
}
