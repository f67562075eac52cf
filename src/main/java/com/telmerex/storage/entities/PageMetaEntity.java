/*
 * Serializable page metadata holding file name, URL, template id and two boxed ids, schema and
 * content, which may be null where a plain int could not be.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;

import java.io.Serializable;

/**
 * Interface for storing PageMeta information in storage.
 */
public interface PageMetaEntity extends Serializable {
    public Integer getSchemaId();

    public void setSchemaId(Integer schemaId);

    public String getFileName();

    public void setFileName(String fileName);

    public String getUrl();

    public void setUrl(String url);

    public int getTemplateId();

    public void setTemplateId(int templateId);

    public Integer getContentId();

    public void setContentId(Integer contentId);
}
