/*
 * Component metadata that inherits every method of ItemMetaEntity and adds a boxed schema id and a
 * multimedia flag.
 */
package com.telmerex.storage.entities;

import com.telmerex.api.ItemMetaBase;
import com.telmerex.storage.BaseEntity;

import java.io.Serializable;

public interface ComponentMetaEntity extends Serializable, ItemMetaBase, ItemMetaEntity {

    public Integer getSchemaId();

    public void setSchemaId(Integer schemaId);

    public boolean isMultimedia();

    public void setMultimedia(boolean multimedia);
}
