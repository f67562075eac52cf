/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the package's binaries.xml file.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The binaries.xml file of a package: {@code <Binaries><Binary .../>...</Binaries>}.
 */
@XmlRootElement(name = "Binaries")
@XmlAccessorType(XmlAccessType.FIELD)
public class BinaryMetaData extends MetaDataFile {

    @XmlElement(name = "Binary")
    private List<Binary> items = new ArrayList<>();

    public List<Binary> getBinaries() {
        return items;
    }

    public void addBinary(Binary item) {
        items.add(item);
    }

    @Override
    public Object getMetaData(MetaKey key) {
        if (!(key instanceof BinaryKey)) {
            return null;
        }
        BinaryKey wanted = (BinaryKey) key;
        return find(items, item -> MetaKey.sameItem(item.getId(), wanted.getUri())
                && normalize(item.getVariantId()).equals(normalize(wanted.getVariantId())));
    }

    private static String normalize(String variantId) {
        return variantId == null ? "" : variantId;
    }
}
