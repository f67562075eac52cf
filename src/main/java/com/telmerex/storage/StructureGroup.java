/*
 * Maps a structure group row of TAXONOMY_ITEMS: the inherited nested-set node plus its own
 * DIRECTORY and TITLE columns. Its discriminator value 4 matches what the base class's formula
 * yields for item type 4, so those rows load as this class.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.StructureGroupEntity;
import com.telmerex.util.ObjectSize;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

/**
 * A structure group (item type 4) of the structure group tree in TAXONOMY_ITEMS.
 */
@Entity
@DiscriminatorValue("4")
public class StructureGroup extends TaxonomyItem implements StructureGroupEntity {

    private static final long serialVersionUID = 1L;

    private String directory;

    private String title;

    public StructureGroup() {
    }

    /**
     * Sets only the publication and taxonomy ids. Every other node field keeps its default until
     * it is set.
     */
    public StructureGroup(int publicationId, int taxonomyId) {
        super(publicationId, taxonomyId);
    }

    @Override
    @Column(name = "DIRECTORY")
    public String getDirectory() {
        return directory;
    }

    @Override
    public void setDirectory(String directory) {
        this.directory = directory;
    }

    @Override
    @Column(name = "TITLE")
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    @Transient
    public int getObjectSize() {
        // Adds the two string sizes to the base estimate, which already counts the key, the parent
        // and the keyword relations.
        return super.getObjectSize() + ObjectSize.sizeofString(directory) + ObjectSize.sizeofString(title);
    }
}
