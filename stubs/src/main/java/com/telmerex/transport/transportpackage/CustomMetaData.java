/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the custom metadata of an item.
 */
package com.telmerex.transport.transportpackage;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;

import org.w3c.dom.Element;

/**
 * Holds an item's custom metadata as it travels: one {@code Metadata} element whose child elements are the
 * fields, each with an optional {@code type} attribute (normalizedString, decimal, dateTime).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomMetaData {

    @XmlAnyElement
    private Element transportPackageMetaData;

    public Element getTransportPackageMetaData() {
        return transportPackageMetaData;
    }

    public void setTransportPackageMetaData(Element transportPackageMetaData) {
        this.transportPackageMetaData = transportPackageMetaData;
    }
}
