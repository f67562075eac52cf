/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the package's pages.xml file.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The pages.xml file of a package: {@code <Pages><Page .../>...</Pages>}.
 */
@XmlRootElement(name = "Pages")
@XmlAccessorType(XmlAccessType.FIELD)
public class PageMetaData extends MetaDataFile {

    @XmlElement(name = "Page")
    private List<Page> items = new ArrayList<>();

    public List<Page> getPages() {
        return items;
    }

    public void addPage(Page item) {
        items.add(item);
    }

    @Override
    public Object getMetaData(MetaKey key) {
        if (!(key instanceof PageKey)) {
            return null;
        }
        PageKey wanted = (PageKey) key;
        return find(items, item -> MetaKey.sameItem(item.getId(), wanted.getId()));
    }
}
