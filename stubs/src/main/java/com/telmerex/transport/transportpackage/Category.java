/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): a category an item is classified in, with its keywords.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A category by name with the keywords of it that classify the item.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Category {

    @XmlAttribute(name = "Name")
    private String name;

    @XmlElement(name = "Keyword")
    private List<Keyword> keywordList = new ArrayList<>();

    public Category() {
    }

    public Category(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Keyword> getKeywordList() {
        return keywordList;
    }

    public void addKeywordToList(Keyword keyword) {
        keywordList.add(keyword);
    }
}
