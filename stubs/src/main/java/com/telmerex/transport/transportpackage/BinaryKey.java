/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the key of a binary.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Names a binary (one variant of it); its name is the binary's file name in its folder under Binaries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BinaryKey extends MetaKey {

    @XmlAttribute(name = "Uri")
    private TCMURI uri;

    @XmlAttribute(name = "VariantId")
    private String variantId;

    @XmlAttribute(name = "StructureGroupId")
    private String structureGroupId;

    public BinaryKey() {
    }

    public BinaryKey(TCMURI uri, String variantId, String structureGroupId) {
        this.uri = uri;
        this.variantId = variantId;
        this.structureGroupId = structureGroupId;
    }

    public TCMURI getUri() {
        return uri;
    }

    public void setUri(TCMURI uri) {
        this.uri = uri;
    }

    public String getVariantId() {
        return variantId;
    }

    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    public String getStructureGroupId() {
        return structureGroupId;
    }

    public void setStructureGroupId(String structureGroupId) {
        this.structureGroupId = structureGroupId;
    }

    @Override
    TCMURI getKeyId() {
        return uri;
    }

    @Override
    boolean matches(String idOrName) {
        return idOrName != null && idOrName.equals(getName());
    }

    @Override
    public String toString() {
        return "BinaryKey[" + uri + (variantId == null ? "" : ", variant " + variantId) + "]";
    }
}
