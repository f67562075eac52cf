/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the key of a schema.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Names a schema and gives its title; its name is the schema's file in the package's Schemas folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaKey extends MetaKey {

    @XmlAttribute(name = "Id")
    private TCMURI id;

    @XmlAttribute(name = "Title")
    private String title;

    public TCMURI getId() {
        return id;
    }

    public void setId(TCMURI id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    TCMURI getKeyId() {
        return id;
    }
}
