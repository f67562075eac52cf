/*
 * Serializable record that joins a page, component and template within a namespace and publication
 * to a URL, along with a component position and a template priority; every field is a plain getter
 * and setter pair with no derived values.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;

import java.io.Serializable;

/**
 * Interface for storing LinkInfo information in storage.
 */
public interface LinkInfoEntity extends Serializable {

    public int getNamespaceId();

    public void setNamespaceId(int namespaceId);

    public int getPublicationId();

    public void setPublicationId(int publicationId);

    public int getPageId();

    public void setPageId(int pageId);

    public int getComponentId();

    public void setComponentId(int componentId);

    public int getTemplateId();

    public void setTemplateId(int templateId);

    public int getComponentPosition();

    public void setComponentPosition(int componentPosition);

    public int getTemplatePriority();

    public void setTemplatePriority(int templatePriority);

    public String getUrl();

    public void setUrl(String url);
}
