/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the instruction that names a package's meta data file of one type.
 */
package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Names the meta data file of one item type, e.g. {@code <MetaData Name="pages.xml" Type="Pages"/>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MetaData {

    @XmlAttribute(name = "Name")
    private String name;

    @XmlAttribute(name = "Type")
    private String type;

    public MetaData() {
    }

    public MetaData(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
