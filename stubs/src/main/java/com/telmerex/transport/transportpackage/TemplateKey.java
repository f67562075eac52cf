/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the key of a template.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.storage.TemplateMeta;
import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Names a template with its priority, title and output format (type); its name is the template's file in the
 * package's Templates folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TemplateKey extends MetaKey {

    private static final int TEMPLATE_ITEM_TYPE = 32;

    @XmlAttribute(name = "Id")
    private TCMURI id;

    @XmlAttribute(name = "Priority")
    private int priority;

    @XmlAttribute(name = "Title")
    private String title;

    @XmlAttribute(name = "Type")
    private String type;

    /**
     * Maps the key to the storage's template metadata.
     *
     * @param templateKey the key; may be null
     * @return the template metadata, or null without a key
     */
    public static TemplateMeta mapTemplateMeta(TemplateKey templateKey) {
        if (templateKey == null || templateKey.getId() == null) {
            return null;
        }
        TemplateMeta templateMeta = new TemplateMeta();
        templateMeta.setPublicationId(templateKey.getId().getPublicationId());
        templateMeta.setItemId(templateKey.getId().getItemId());
        templateMeta.setItemType(TEMPLATE_ITEM_TYPE);
        templateMeta.setPriority(templateKey.getPriority());
        templateMeta.setTitle(templateKey.getTitle());
        templateMeta.setOutputFormat(templateKey.getType());
        return templateMeta;
    }

    public TCMURI getId() {
        return id;
    }

    public void setId(TCMURI id) {
        this.id = id;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    TCMURI getKeyId() {
        return id;
    }
}
