/*
 * Maps a component template's metadata: the inherited item columns plus a TEMPLATE row that
 * repeats the item and publication id in its own columns. The overridden id setters keep those
 * copies in step with the inherited ids. The constructor fixes item type 32 and the selector
 * "template". The template holds the component presentations that point back to it, and
 * addComponentPresentationMeta links both sides.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.TemplateMetaEntity;
import com.telmerex.util.ObjectSize;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Metadata of a published component template: the TEMPLATE table, joined to ITEMS. Like
 * COMPONENT, the table repeats the item and publication id, which component presentation
 * metadata joins on.
 */
@Entity
@Table(name = "TEMPLATE")
public class TemplateMeta extends ItemMeta implements TemplateMetaEntity {

    private static final long serialVersionUID = 1L;

    private static final int TEMPLATE_ITEM_TYPE = 32;

    private Integer priority;

    private String outputFormat;

    private int entityItemId;

    private int entityPublicationId;

    private List<ComponentPresentationMeta> componentPresentationMetas = new ArrayList<>();

    public TemplateMeta() {
        // Set here so every new instance carries the template type and selector without the caller
        // having to set them.
        setItemType(TEMPLATE_ITEM_TYPE);
        setItemSelector("template");
    }

    @Override
    public void setItemId(int itemId) {
        // Writing the inherited id also writes the TEMPLATE copy, so ITEM_REFERENCE_ID follows
        // ITEM_ID. Calling setEntityItemId alone changes only the copy.
        super.setItemId(itemId);
        this.entityItemId = itemId;
    }

    @Override
    public void setPublicationId(int publicationId) {
        // Works like setItemId: the PUBLICATION_ID column in TEMPLATE follows the inherited
        // publication id.
        super.setPublicationId(publicationId);
        this.entityPublicationId = publicationId;
    }

    /**
     * The item id, repeated in TEMPLATE.
     */
    @Column(name = "ITEM_REFERENCE_ID", nullable = false)
    public int getEntityItemId() {
        return entityItemId;
    }

    public void setEntityItemId(int entityItemId) {
        this.entityItemId = entityItemId;
    }

    /**
     * The publication id, repeated in TEMPLATE.
     */
    @Column(name = "PUBLICATION_ID", nullable = false)
    public int getEntityPublicationId() {
        return entityPublicationId;
    }

    public void setEntityPublicationId(int entityPublicationId) {
        this.entityPublicationId = entityPublicationId;
    }

    @Override
    @Column(name = "PRIORITY")
    public Integer getPriority() {
        return priority;
    }

    @Override
    public void setPriority(Integer priority) {
        this.priority = priority;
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

    /**
     * The component presentations rendered with this template.
     */
    @Override
    @OneToMany(mappedBy = "templateMeta")
    public List<ComponentPresentationMeta> getComponentPresentationMetas() {
        return componentPresentationMetas;
    }

    @Override
    public void setComponentPresentationMetas(List<ComponentPresentationMeta> componentPresentationMetas) {
        this.componentPresentationMetas = componentPresentationMetas;
    }

    @Override
    public void addComponentPresentationMeta(ComponentPresentationMeta componentPresentationMeta) {
        // Recreates the list if a setter left it null, so adding never hits a null list.
        if (componentPresentationMetas == null) {
            componentPresentationMetas = new ArrayList<>();
        }
        componentPresentationMetas.add(componentPresentationMeta);
        // Sets the presentation's side as well. With mappedBy, the presentation's templateMeta is
        // the side JPA stores.
        componentPresentationMeta.setTemplateMeta(this);
    }

    @Override
    @Transient
    public int getObjectSize() {
        // Adds a fixed 16 for the template's own fields, plus the size of the output format
        // string, to the base estimate.
        return super.getObjectSize() + 16 + ObjectSize.sizeofString(outputFormat);
    }
}
