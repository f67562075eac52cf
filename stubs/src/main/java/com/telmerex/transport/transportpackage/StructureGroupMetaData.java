/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the package's structure_groups.xml file.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The structure_groups.xml file of a package: {@code <StructureGroups><StructureGroup .../>...</StructureGroups>}.
 */
@XmlRootElement(name = "StructureGroups")
@XmlAccessorType(XmlAccessType.FIELD)
public class StructureGroupMetaData extends MetaDataFile {

    @XmlElement(name = "StructureGroup")
    private List<StructureGroup> items = new ArrayList<>();

    public List<StructureGroup> getStructureGroups() {
        return items;
    }

    public void addStructureGroup(StructureGroup item) {
        items.add(item);
    }

    @Override
    public Object getMetaData(MetaKey key) {
        if (!(key instanceof StructureGroupKey)) {
            return null;
        }
        StructureGroupKey wanted = (StructureGroupKey) key;
        return find(items, item -> MetaKey.sameItem(item.getId(), wanted.getId()));
    }
}
