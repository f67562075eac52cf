/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): a reference to another item by its id.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Refers to an item (an owning publication, a structure group) by its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IdHolder {

    @XmlAttribute(name = "Id")
    private TCMURI id;

    public TCMURI getId() {
        return id;
    }

    public void setId(TCMURI id) {
        this.id = id;
    }
}
