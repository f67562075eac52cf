/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the fields every component has.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * A component's owning publication, schema, title, categories and version information.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MandatoryFields {

    @XmlElement(name = "OwningPublication")
    private IdHolder owningPublication;

    @XmlElement(name = "Schema")
    private SchemaKey schema;

    @XmlElement(name = "Title")
    private String title;

    @XmlElementWrapper(name = "Categories")
    @XmlElement(name = "Category")
    private List<Category> categoryList = new ArrayList<>();

    @XmlElement(name = "VersionInfo")
    private VersionInfo versionInfo;

    public IdHolder getOwningPublication() {
        return owningPublication;
    }

    public void setOwningPublication(IdHolder owningPublication) {
        this.owningPublication = owningPublication;
    }

    public SchemaKey getSchema() {
        return schema;
    }

    public void setSchema(SchemaKey schema) {
        this.schema = schema;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Category> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<Category> categoryList) {
        this.categoryList = categoryList;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }
}
