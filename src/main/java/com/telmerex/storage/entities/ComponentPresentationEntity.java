/*
 * Serializable record of a component presentation's stored content, keyed by namespace,
 * publication, component and template ids, with the content held as raw bytes.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;

import java.io.Serializable;

public interface ComponentPresentationEntity extends Serializable {

    public int getNamespaceId();

    public void setNamespaceId(int namespaceId);

    public int getPublicationId();

    public void setPublicationId(int publicationId);

    public int getComponentId();

    public void setComponentId(int componentId);

    public int getTemplateId();

    public void setTemplateId(int templateId);

    public byte[] getContent();

    public void setContent(byte[] content);

    /**
     * Boxed Integer, so it may be null; unboxing a null into an int throws NullPointerException.
     */
    public Integer getContentId();

    public void setContentId(Integer contentId);
}
