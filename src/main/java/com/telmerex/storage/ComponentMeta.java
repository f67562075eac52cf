/*
 * Maps one COMPONENT row to a JPA entity built on ItemMeta, and converts a
 * com.telmerex.meta.ComponentMeta into that entity. The namespace, item and publication setters
 * are overridden to also copy each value into entity-prefixed mirror fields. The getters of those
 * mirror fields map the NAMESPACE_ID, ITEM_REFERENCE_ID and PUBLICATION_ID columns. Pages link
 * many-to-many through PAGE_COMPONENT_LINK, which this side owns, and presentations link through
 * the componentMeta property of ComponentPresentationMeta.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.ComponentMetaEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Represents the COMPONENT table.
 */
@Entity
@Table(name = "COMPONENT")
public class ComponentMeta extends ItemMeta implements ComponentMetaEntity
{
    private static final int FIVE = 5;
    private Integer schemaId;
    private Integer contentId;
    private boolean isMultimedia;
    private int entityNamespaceId;
    private int entityItemId;
    private int entityPublicationId;
    /**
     * Starts null, unlike linkedPages, until it is set or loaded.
     */
    private List<ComponentPresentationMeta> componentPresentationMetaList;
    private Set<PageMeta> linkedPages = new HashSet<>();

    public ComponentMeta()
    {
        // The item selector and type value 16 match what the converting constructor passes.
        this.setItemSelector("component");
        this.setItemType(16);
        this.isMultimedia = false;
    }

    /**
     * Fully qualified because the source type shares this class's simple name.
     */
    public ComponentMeta(com.telmerex.meta.ComponentMeta componentMeta)
    {
        // Hands the source, its custom meta and type 16 to ItemMeta before any of the id setters
        // run.
        super(componentMeta, componentMeta.getCustomMeta(), 16);
        // Goes through the overridden setters below, so the mirror fields are filled as well;
        // contentId is left null.
        this.setNamespaceId(componentMeta.getNamespaceId());
        this.setItemId(componentMeta.getId());
        this.setPublicationId(componentMeta.getPublicationId());
        this.schemaId = componentMeta.getSchemaId();

        this.setTrustee(componentMeta.getAuthor());
        this.setItemSelector("component");
        this.isMultimedia = componentMeta.isMultimedia();
    }

    /**
     * Updates only the mirror; setNamespaceId keeps this field and the ItemMeta value together, so
     * call that method to change both.
     */
    public void setEntityNamespaceId(int entityNamespaceId)
    {
        this.entityNamespaceId = entityNamespaceId;
    }

    public void setEntityItemId(int entityItemId)
    {
        this.entityItemId = entityItemId;
    }

    public void setEntityPublicationId(int entityPublicationId)
    {
        this.entityPublicationId = entityPublicationId;
    }

    /**
     * Writes both copies: setNamespaceId(3) passes 3 to ItemMeta and also sets entityNamespaceId
     * to 3.
     */
    @Override
    public void setNamespaceId(int namespaceId)
    {
        super.setNamespaceId(namespaceId);
        this.setEntityNamespaceId(namespaceId);
    }

    @Override
    public void setPublicationId(int publicationId)
    {
        super.setPublicationId(publicationId);
        this.setEntityPublicationId(publicationId);
    }

    @Override
    public void setItemId(int itemId)
    {
        super.setItemId(itemId);
        this.setEntityItemId(itemId);
    }

    @Column(name = "SCHEMA_ID")
    @Override
    public Integer getSchemaId()
    {
        return this.schemaId;
    }

    @Override
    public void setSchemaId(Integer schemaId)
    {
        this.schemaId = schemaId;
    }

    @Column(name = "IS_MULTIMEDIA")
    @Override
    public boolean isMultimedia()
    {
        return this.isMultimedia;
    }

    @Override
    public void setMultimedia(boolean multimedia)
    {
        this.isMultimedia = multimedia;
    }

    @Column(name = "NAMESPACE_ID")
    public int getEntityNamespaceId()
    {
        return this.entityNamespaceId;
    }

    @Column(name = "ITEM_REFERENCE_ID")
    public int getEntityItemId()
    {
        return this.entityItemId;
    }

    @Column(name = "PUBLICATION_ID")
    public int getEntityPublicationId()
    {
        return this.entityPublicationId;
    }

    /**
     * Owning side, because it declares the join table, so changes to this set are what update
     * PAGE_COMPONENT_LINK.
     */
    @ManyToMany
    @JoinTable(
            name = "PAGE_COMPONENT_LINK",
            joinColumns = @JoinColumn(name = "COMPONENT_ITEMS_KEY"),
            inverseJoinColumns = @JoinColumn(name = "PAGE_ITEMS_KEY")
    )
    public Set<PageMeta> getLinkedPages()
    {
        return this.linkedPages;
    }

    /**
     * Stores the given set itself; passing null makes later addLinkedPage calls throw.
     */
    public void setLinkedPages(Set<PageMeta> linkedPages)
    {
        this.linkedPages = linkedPages;
    }

    public void addLinkedPage(PageMeta linkedPage)
    {
        // A page already in the set is not added again, as judged by the equals and hashCode of
        // PageMeta.
        this.linkedPages.add(linkedPage);
    }

    /**
     * Inverse side, owned by ComponentPresentationMeta.componentMeta, so edits to this list alone
     * are not written.
     */
    @OneToMany(mappedBy = "componentMeta")
    public List<ComponentPresentationMeta> getComponentPresentationMetas()
    {
        return this.componentPresentationMetaList;
    }

    public void setComponentPresentationMetas(List<ComponentPresentationMeta> componentPresentationMetas)
    {
        this.componentPresentationMetaList = componentPresentationMetas;
    }

    @Column(name = "CONTENT_ID")
    public Integer getContentId()
    {
        return this.contentId;
    }

    public void setContentId(Integer contentId)
    {
        this.contentId = contentId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Uses instanceof, so subclasses can compare equal; inherited fields are left to
        // ItemMeta.equals, and the mirror fields and contentId are not compared.
        if (!(o instanceof ComponentMeta))
        {
            return false;
        }
        ComponentMeta that = (ComponentMeta) o;
        return super.equals(o) && this.isMultimedia == that.isMultimedia &&
                Objects.equals(this.schemaId, that.schemaId);
    }

    @Override
    public int hashCode()
    {
        // Built from the same fields as equals, including the hash from ItemMeta.
        return Objects.hash(this.schemaId, this.isMultimedia, super.hashCode());
    }

    @Override
    public String toString()
    {
        // Prints only the scalar fields of this class, not those of ItemMeta or either collection.
        return "ComponentMeta{" +
                "schemaId=" + this.schemaId +
                ", isMultimedia=" + this.isMultimedia +
                ", entityNamespaceId=" + this.entityNamespaceId +
                ", entityItemId=" + this.entityItemId +
                ", entityPublicationId=" + this.entityPublicationId +
                '}';
    }
}
