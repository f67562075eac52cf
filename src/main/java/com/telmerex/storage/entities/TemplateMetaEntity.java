/*
 * Template metadata that inherits every method of ItemMetaEntity and adds a boxed priority, an
 * output format and a list of ComponentPresentationMeta objects.
 */
package com.telmerex.storage.entities;

import com.telmerex.api.ItemMetaBase;
import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.ComponentPresentationMeta;

import java.io.Serializable;
import java.util.List;

public interface TemplateMetaEntity extends Serializable, ItemMetaBase, ItemMetaEntity {
    public Integer getPriority();

    public void setPriority(Integer priority);

    public String getOutputFormat();

    public void setOutputFormat(String outputFormat);

    public List<ComponentPresentationMeta> getComponentPresentationMetas();

    public void setComponentPresentationMetas(List<ComponentPresentationMeta> componentPresentationMetas);

    /**
     * Adds one entry, next to the whole-list setter; the interface leaves null and duplicate
     * handling to implementations.
     */
    public void addComponentPresentationMeta(ComponentPresentationMeta componentPresentationMeta);

}
