/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): a template in a package.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A template's id, priority, title, output format (type) and version; its content (an XSLT) is a file in the
 * package's Templates folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Template {

    @XmlAttribute(name = "Id")
    private TCMURI id;

    @XmlAttribute(name = "Priority")
    private int priority;

    @XmlElement(name = "Title")
    private String title;

    @XmlElement(name = "Type")
    private String type;

    @XmlElement(name = "VersionInfo")
    private VersionInfo versionInfo;

    public TCMURI getId() {
        return id;
    }

    public void setId(TCMURI id) {
        this.id = id;
    }

    /**
     * @return a new key naming this template, with its priority, title and type
     */
    public TemplateKey getKey() {
        TemplateKey key = new TemplateKey();
        key.setId(id);
        key.setPriority(priority);
        key.setTitle(title);
        key.setType(type);
        return key;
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

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }
}
