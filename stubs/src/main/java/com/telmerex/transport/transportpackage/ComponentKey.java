/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the key of a component.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Names a component.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentKey extends MetaKey {

    @XmlAttribute(name = "Id")
    private TCMURI id;

    public ComponentKey() {
    }

    public ComponentKey(TCMURI id) {
        this.id = id;
    }

    public TCMURI getId() {
        return id;
    }

    public void setId(TCMURI id) {
        this.id = id;
    }

    @Override
    TCMURI getKeyId() {
        return id;
    }
}
