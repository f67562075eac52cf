/*
 * Serializable metadata for a component presentation: namespace, publication, component and
 * template ids, output format and encoding strings, and a link to a TemplateMeta.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.TemplateMeta;

import java.io.Serializable;

public interface ComponentPresentationMetaEntity extends Serializable {

    public int getNamespaceId();

    public void setNamespaceId(int namespaceId);

    public int getComponentId();

    public void setComponentId(int componentId);

    public String getOutputFormat();

    public void setOutputFormat(String outputFormat);

    public int getPublicationId();

    public void setPublicationId(int publicationId);

    /**
     * The template id appears both as this int and via the linked TemplateMeta; the interface does
     * not tie the two together.
     */
    public int getTemplateId();

    public void setTemplateId(int templateId);

    public TemplateMeta getTemplateMeta();

    public void setTemplateMeta(TemplateMeta templateMeta);

    public String getEncoding();

    public void setEncoding(String encoding);
}
