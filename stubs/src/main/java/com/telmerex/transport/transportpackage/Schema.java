/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): a schema in a package.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A schema's id, name and title; its content is a file in the package's Schemas folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Schema {

    @XmlAttribute(name = "Id")
    private TCMURI id;

    @XmlElement(name = "Name")
    private String name;

    @XmlElement(name = "Title")
    private String title;

    public TCMURI getId() {
        return id;
    }

    public void setId(TCMURI id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
