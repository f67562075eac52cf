/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the key of a page.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Names a page; its name is the page's file in the package's Pages folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PageKey extends MetaKey {

    @XmlAttribute(name = "Id")
    private TCMURI id;

    public PageKey() {
    }

    public PageKey(TCMURI id) {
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
