/*
 * JPA entity holding the rendered content of one component with one template, mapped by property
 * access through its getters. Publication, component and template id form the key, while
 * namespace, content and content id are plain columns. getPK builds a copy without content that
 * keeps only the three key fields, and because equals and hashCode use exactly those three ids,
 * that copy equals the entity it came from.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.ComponentPresentationEntity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * The content of a component presentation (a component rendered with a template): the
 * COMPONENT_PRESENTATIONS table, keyed by (publication, component, template).
 */
@Entity
@Table(name = "COMPONENT_PRESENTATIONS")
public class ComponentPresentation extends BaseEntityImpl implements ComponentPresentationEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 1 and is left out of equals and hashCode, so two presentations that differ only
     * in namespace are equal.
     */
    private int namespaceId = 1;

    private int publicationId;

    private int componentId;

    private int templateId;

    private byte[] content;

    /**
     * An Integer rather than an int so the column can hold null; both constructors leave it null.
     */
    private Integer contentId;

    public ComponentPresentation() {
    }

    public ComponentPresentation(int publicationId, int componentId, int templateId, byte[] content) {
        this.publicationId = publicationId;
        this.componentId = componentId;
        this.templateId = templateId;
        // Keeps the caller's array itself, not a copy, so later writes to that array change this
        // content.
        this.content = content;
    }

    @Override
    @Column(name = "NAMESPACE_ID", nullable = false)
    public int getNamespaceId() {
        return namespaceId;
    }

    @Override
    public void setNamespaceId(int namespaceId) {
        this.namespaceId = namespaceId;
    }

    @Override
    @Id
    @Column(name = "PUBLICATION_ID")
    public int getPublicationId() {
        return publicationId;
    }

    @Override
    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    @Override
    @Id
    @Column(name = "COMPONENT_ID")
    public int getComponentId() {
        return componentId;
    }

    @Override
    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    @Override
    @Id
    @Column(name = "TEMPLATE_ID")
    public int getTemplateId() {
        return templateId;
    }

    @Override
    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    @Override
    @Lob
    @Column(name = "CONTENT")
    public byte[] getContent() {
        return content;
    }

    @Override
    public void setContent(byte[] content) {
        this.content = content;
    }

    @Override
    @Column(name = "CONTENT_ID")
    public Integer getContentId() {
        return contentId;
    }

    @Override
    public void setContentId(Integer contentId) {
        this.contentId = contentId;
    }

    /**
     * The key: a copy holding only publication, component and template id.
     */
    @Override
    @Transient
    public Object getPK() {
        // Passing null content keeps the key object light; in the copy, namespaceId goes back to
        // its default of 1 and contentId stays null.
        return new ComponentPresentation(publicationId, componentId, templateId, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof admits subclasses, so a subclass instance with the same three ids counts as
        // equal.
        if (!(o instanceof ComponentPresentation)) {
            return false;
        }
        ComponentPresentation that = (ComponentPresentation) o;
        return publicationId == that.publicationId && componentId == that.componentId && templateId == that.templateId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(publicationId, componentId, templateId);
    }
}
