/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the package's components.xml file.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The components.xml file of a package: {@code <Components><Component .../>...</Components>}.
 */
@XmlRootElement(name = "Components")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentMetaData extends MetaDataFile {

    @XmlElement(name = "Component")
    private List<Component> items = new ArrayList<>();

    public List<Component> getComponents() {
        return items;
    }

    public void addComponent(Component item) {
        items.add(item);
    }

    @Override
    public Object getMetaData(MetaKey key) {
        if (!(key instanceof ComponentKey)) {
            return null;
        }
        ComponentKey wanted = (ComponentKey) key;
        return find(items, item -> MetaKey.sameItem(item.getId(), wanted.getId()));
    }
}
