/*
 * Serializable keyword record that adds a name, description and an identification flag to what
 * TaxonomyItemBase declares, each through a getter and setter.
 */
package com.telmerex.storage.entities;

import com.telmerex.api.TaxonomyItemBase;
import com.telmerex.storage.BaseEntity;

import java.io.Serializable;

/**
 * Interface for storing Keyword information in storage.
 */
public interface KeywordEntity extends Serializable, TaxonomyItemBase {
    public String getName();

    public void setName(String name);

    public String getDescription();

    public void setDescription(String description);

    public boolean isUsedForIdentification();

    public void setUsedForIdentification(boolean usedForIdentification);
}
