/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): a section of a package's instructions.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A section lists the items of one type that have a file in the package. A section is a folder of the
 * package: the top section of a type is named after the type (Pages, Binaries, ...), its sub-sections after
 * their sub-folders, and each key's name is the name of its file in the section's folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Section {

    @XmlAttribute(name = "Name")
    private String name;

    @XmlAttribute(name = "Type")
    private String type;

    @XmlElements({
            @XmlElement(name = "Page", type = PageKey.class),
            @XmlElement(name = "ComponentPresentation", type = ComponentPresentationKey.class),
            @XmlElement(name = "Component", type = ComponentKey.class),
            @XmlElement(name = "Binary", type = BinaryKey.class),
            @XmlElement(name = "Schema", type = SchemaKey.class),
            @XmlElement(name = "Template", type = TemplateKey.class),
            @XmlElement(name = "Taxonomy", type = TaxonomyKey.class),
            @XmlElement(name = "StructureGroup", type = StructureGroupKey.class)
    })
    private List<MetaKey> fileItems = new ArrayList<>();

    @XmlElement(name = "Section")
    private List<Section> subSections = new ArrayList<>();

    @XmlTransient
    private Section parent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Section getParent() {
        return parent;
    }

    public void setParent(Section parent) {
        this.parent = parent;
    }

    public List<Section> getSubSections() {
        return subSections;
    }

    /**
     * @return the sub-section of the given name, or null
     */
    public Section getSubsection(String subSectionName) {
        for (Section subSection : subSections) {
            if (subSectionName.equals(subSection.getName())) {
                return subSection;
            }
        }
        return null;
    }

    /**
     * @return the keys of this section (not of its sub-sections)
     */
    public Iterator<MetaKey> getFileItems() {
        return fileItems.iterator();
    }

    /**
     * @return the folder of this section within the package: the names of the sections from the top one down
     */
    public String getPath() {
        return parent == null ? name : parent.getPath() + "/" + name;
    }

    public PageKey getPage(String idOrName) {
        return find(PageKey.class, idOrName);
    }

    public void addPage(PageKey key) {
        fileItems.add(key);
    }

    public ComponentPresentationKey getComponentPresentation(String name) {
        return find(ComponentPresentationKey.class, name);
    }

    public void addComponentPresentation(ComponentPresentationKey key) {
        fileItems.add(key);
    }

    public BinaryKey getBinary(String name) {
        return find(BinaryKey.class, name);
    }

    public void addBinary(BinaryKey key) {
        fileItems.add(key);
    }

    public SchemaKey getSchema(String idOrName) {
        return find(SchemaKey.class, idOrName);
    }

    public void addSchema(SchemaKey key) {
        fileItems.add(key);
    }

    public TemplateKey getTemplate(String idOrName) {
        return find(TemplateKey.class, idOrName);
    }

    public void addTemplate(TemplateKey key) {
        fileItems.add(key);
    }

    public TaxonomyKey getTaxonomy(String idOrName) {
        return find(TaxonomyKey.class, idOrName);
    }

    public void addTaxonomy(TaxonomyKey key) {
        fileItems.add(key);
    }

    public StructureGroupKey getStructureGroup(String idOrName) {
        return find(StructureGroupKey.class, idOrName);
    }

    public void addStructureGroup(StructureGroupKey key) {
        fileItems.add(key);
    }

    private <T extends MetaKey> T find(Class<T> keyType, String idOrName) {
        for (MetaKey key : fileItems) {
            if (keyType.isInstance(key) && key.matches(idOrName)) {
                return keyType.cast(key);
            }
        }
        return null;
    }

    /**
     * Called by JAXB after reading: links a sub-section to the section it is in.
     */
    void afterUnmarshal(Unmarshaller unmarshaller, Object parentObject) {
        if (parentObject instanceof Section) {
            this.parent = (Section) parentObject;
        }
    }
}
