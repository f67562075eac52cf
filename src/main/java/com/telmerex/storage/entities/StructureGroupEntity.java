/*
 * Serializable structure group that adds a directory and a title, each readable and settable, to
 * the members of TaxonomyItemBase.
 */
package com.telmerex.storage.entities;

import com.telmerex.api.TaxonomyItemBase;
import com.telmerex.storage.BaseEntity;

import java.io.Serializable;

/**
 * Interface for StructureGroup entities.
 */
public interface StructureGroupEntity extends Serializable, TaxonomyItemBase {
    public String getDirectory();

    public void setDirectory(String directory);

    public String getTitle();

    public void setTitle(String title);
}
