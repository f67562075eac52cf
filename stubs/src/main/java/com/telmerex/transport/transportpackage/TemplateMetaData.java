/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the package's templates.xml file.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The templates.xml file of a package: {@code <Templates><Template .../>...</Templates>}.
 */
@XmlRootElement(name = "Templates")
@XmlAccessorType(XmlAccessType.FIELD)
public class TemplateMetaData extends MetaDataFile {

    @XmlElement(name = "Template")
    private List<Template> items = new ArrayList<>();

    public List<Template> getTemplates() {
        return items;
    }

    public void addTemplate(Template item) {
        items.add(item);
    }

    @Override
    public Object getMetaData(MetaKey key) {
        if (!(key instanceof TemplateKey)) {
            return null;
        }
        TemplateKey wanted = (TemplateKey) key;
        return find(items, item -> MetaKey.sameItem(item.getId(), wanted.getId()));
    }
}
