/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the key of a taxonomy.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Names a taxonomy (category); its name is the taxonomy's file in the package's Taxonomies folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TaxonomyKey extends MetaKey {

    @XmlAttribute(name = "Id")
    private TCMURI id;

    @XmlAttribute(name = "UseForIdentification")
    private String useForIdentification;

    public TCMURI getId() {
        return id;
    }

    public void setId(TCMURI id) {
        this.id = id;
    }

    public String getUseForIdentification() {
        return useForIdentification;
    }

    public void setUseForIdentification(String useForIdentification) {
        this.useForIdentification = useForIdentification;
    }

    @Override
    TCMURI getKeyId() {
        return id;
    }
}
