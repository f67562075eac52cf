/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the package's schemas.xml file.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The schemas.xml file of a package: {@code <Schemas><Schema .../>...</Schemas>}.
 */
@XmlRootElement(name = "Schemas")
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaMetaData extends MetaDataFile {

    @XmlElement(name = "Schema")
    private List<Schema> items = new ArrayList<>();

    public List<Schema> getSchemas() {
        return items;
    }

    public void addSchema(Schema item) {
        items.add(item);
    }

    @Override
    public Object getMetaData(MetaKey key) {
        if (!(key instanceof SchemaKey)) {
            return null;
        }
        SchemaKey wanted = (SchemaKey) key;
        return find(items, item -> MetaKey.sameItem(item.getId(), wanted.getId()));
    }
}
