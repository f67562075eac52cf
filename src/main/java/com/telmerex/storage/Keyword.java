/*
 * Maps a keyword row of the taxonomy item table, told apart from other taxonomy items by the
 * discriminator value 1024. It adds a name, a description and an identification flag to what
 * TaxonomyItem holds.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.KeywordEntity;
import com.telmerex.util.ObjectSize;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

/**
 * A keyword (or the root of a taxonomy) in TAXONOMY_ITEMS.
 */
@Entity
@DiscriminatorValue("1024")
public class Keyword extends TaxonomyItem implements KeywordEntity {

    private static final long serialVersionUID = 1L;

    private String name;

    private String description;

    private boolean usedForIdentification;

    public Keyword() {
    }

    /**
     * Passes publication and taxonomy id to the TaxonomyItem constructor; name and description
     * stay null until set.
     */
    public Keyword(int publicationId, int taxonomyId) {
        super(publicationId, taxonomyId);
    }

    @Override
    @Column(name = "NAME")
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    @Column(name = "DESCRIPTION")
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    @Column(name = "IS_USED_FOR_IDENTIFICATION")
    public boolean isUsedForIdentification() {
        return usedForIdentification;
    }

    @Override
    public void setUsedForIdentification(boolean usedForIdentification) {
        this.usedForIdentification = usedForIdentification;
    }

    @Override
    @Transient
    public int getObjectSize() {
        // Adds the two strings to the estimate for the inherited TaxonomyItem fields. The
        // identification flag is not counted.
        return super.getObjectSize() + ObjectSize.sizeofString(name) + ObjectSize.sizeofString(description);
    }
}
