/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the package's component_presentations.xml file.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The component_presentations.xml file of a package: {@code <ComponentPresentations><ComponentPresentation .../>...</ComponentPresentations>}.
 */
@XmlRootElement(name = "ComponentPresentations")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentPresentationMetaData extends MetaDataFile {

    @XmlElement(name = "ComponentPresentation")
    private List<ComponentPresentation> items = new ArrayList<>();

    public List<ComponentPresentation> getComponentPresentations() {
        return items;
    }

    public void addComponentPresentation(ComponentPresentation item) {
        items.add(item);
    }

    @Override
    public Object getMetaData(MetaKey key) {
        if (!(key instanceof ComponentPresentationKey)) {
            return null;
        }
        ComponentPresentationKey wanted = (ComponentPresentationKey) key;
        return find(items, item -> item.getComponentKey() != null && item.getTemplateKey() != null
                && MetaKey.sameItem(item.getComponentKey().getId(), wanted.getComponentId())
                && MetaKey.sameItem(item.getTemplateKey().getId(), wanted.getTemplateId()));
    }
}
