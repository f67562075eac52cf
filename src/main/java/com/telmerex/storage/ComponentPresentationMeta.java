/*
 * Maps one row of component presentation metadata and carries the template and component metadata
 * it points to. The three id columns form a composite key, declared as @Id properties, and getPK,
 * equals and hashCode all use only those three, so namespace, output format and encoding never
 * affect identity. Template metadata is fetched with the row. Component metadata is loaded only
 * when asked for and is left out of the size estimate.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.ComponentPresentationMetaEntity;
import com.telmerex.util.ObjectSize;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Metadata of a component presentation (a component rendered with a template): the
 * COMPONENT_PRESENTATION_META table. Its key is (publication, component, template); it reads
 * the template and component metadata through those columns.
 */
@Entity
@Table(name = "COMPONENT_PRESENTATION_META")
public class ComponentPresentationMeta extends BaseEntityImpl implements ComponentPresentationMetaEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 1, so a new instance has a namespace before any setter runs. It is written as a
     * NOT NULL column but is not part of the key.
     */
    private int namespaceId = 1;

    private int publicationId;

    private int componentId;

    private int templateId;

    private String outputFormat;

    private String encoding;

    private TemplateMeta templateMeta;

    // left out of serialized copies, such as the one the undo wrapper keeps in a database without the component
    private transient ComponentMeta componentMeta;

    public ComponentPresentationMeta() {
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
    @Column(name = "OUTPUT_FORMAT")
    public String getOutputFormat() {
        return outputFormat;
    }

    @Override
    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    @Override
    @Column(name = "ENCODING")
    public String getEncoding() {
        return encoding;
    }

    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * The metadata of the template, read through TEMPLATE_ID and PUBLICATION_ID.
     */
    @Override
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumns(value = {
            @JoinColumn(name = "TEMPLATE_ID", referencedColumnName = "ITEM_REFERENCE_ID", insertable = false, updatable = false),
            @JoinColumn(name = "PUBLICATION_ID", referencedColumnName = "PUBLICATION_ID", insertable = false, updatable = false)},
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    public TemplateMeta getTemplateMeta() {
        return templateMeta;
    }

    /**
     * Only the object reference changes here. The join columns are neither inserted nor updated
     * through this relation, so to point at another template, set templateId as well.
     */
    @Override
    public void setTemplateMeta(TemplateMeta templateMeta) {
        this.templateMeta = templateMeta;
    }

    /**
     * The metadata of the component, read through COMPONENT_ID and PUBLICATION_ID.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns(value = {
            @JoinColumn(name = "COMPONENT_ID", referencedColumnName = "ITEM_REFERENCE_ID", insertable = false, updatable = false),
            @JoinColumn(name = "PUBLICATION_ID", referencedColumnName = "PUBLICATION_ID", insertable = false, updatable = false)},
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    public ComponentMeta getComponentMeta() {
        return componentMeta;
    }

    /**
     * As with the template, this does not change COMPONENT_ID or PUBLICATION_ID; those columns are
     * written only through the id setters.
     */
    public void setComponentMeta(ComponentMeta componentMeta) {
        this.componentMeta = componentMeta;
    }

    /**
     * The key: a copy holding only publication, component and template id.
     */
    @Override
    @Transient
    public Object getPK() {
        // The key instance gets the default namespace and a null format and encoding, yet it
        // equals the source entity because equals compares only the three ids. For example, a
        // presentation with publication 3, component 10 and template 20 and its key are equal and
        // hash alike.
        ComponentPresentationMeta key = new ComponentPresentationMeta();
        key.setPublicationId(publicationId);
        key.setComponentId(componentId);
        key.setTemplateId(templateId);
        return key;
    }

    @Override
    @Transient
    public int getObjectSize() {
        // A fixed base plus the two strings. The template's own estimate is added only when it is
        // set, and the component metadata is never counted.
        int size = 48 + ObjectSize.sizeofString(outputFormat) + ObjectSize.sizeofString(encoding);
        if (templateMeta != null) {
            size += templateMeta.getObjectSize();
        }
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // This uses instanceof rather than a class check, so a subclass instance with the same
        // three ids is equal.
        if (!(o instanceof ComponentPresentationMeta)) {
            return false;
        }
        ComponentPresentationMeta that = (ComponentPresentationMeta) o;
        return publicationId == that.publicationId && componentId == that.componentId && templateId == that.templateId;
    }

    @Override
    public int hashCode() {
        // Hashes the same three ids that equals compares, which keeps the two consistent for
        // hash-based sets and maps.
        return Objects.hash(publicationId, componentId, templateId);
    }
}
