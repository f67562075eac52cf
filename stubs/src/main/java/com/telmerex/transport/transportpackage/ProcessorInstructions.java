/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): a package's instructions, its instructions.xml.
 */
package com.telmerex.transport.transportpackage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What the deployer is to do with a package: its action (Deploy, Undeploy, Undo), its publication and target,
 * the meta data file of each item type, the sections that list the items with a file and, for an undeploy, the
 * arguments (the keys of the items to remove).
 */
@XmlRootElement(name = "ProcessorInstructions")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessorInstructions {

    @XmlAttribute(name = "Action")
    private String action;

    @XmlElement(name = "Publication")
    private Publication publication;

    @XmlElement(name = "Target")
    private Target target;

    @XmlElement(name = "MetaData")
    private List<MetaData> metaData = new ArrayList<>();

    @XmlElement(name = "Section")
    private List<Section> sections = new ArrayList<>();

    @XmlElement(name = "Arguments")
    private Arguments arguments;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Publication getPublication() {
        return publication;
    }

    public void setPublication(Publication publication) {
        this.publication = publication;
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    /**
     * @return the meta data instruction of the item type, or null
     */
    public MetaData getMetaData(String type) {
        for (MetaData candidate : metaData) {
            if (type.equals(candidate.getType())) {
                return candidate;
            }
        }
        return null;
    }

    public List<MetaData> getMetaDataList() {
        return metaData;
    }

    /**
     * Adds the meta data instruction, replacing the one of the same type.
     */
    public void addMetaData(MetaData newMetaData) {
        metaData.removeIf(candidate -> candidate.getType() != null && candidate.getType().equals(newMetaData.getType()));
        metaData.add(newMetaData);
    }

    /**
     * @return the top section of the item type, or null
     */
    public Section getSection(String type) {
        for (Section section : sections) {
            if (type.equals(section.getType())) {
                return section;
            }
        }
        return null;
    }

    public void addSection(Section section) {
        sections.add(section);
    }

    /**
     * @return the arguments: the keys (and, for schemas, the schemas) of the items an undeploy removes
     */
    public Iterator<Object> getArguments() {
        return getArgumentsCollection().getItems().iterator();
    }

    public Arguments getArgumentsCollection() {
        if (arguments == null) {
            arguments = new Arguments();
        }
        return arguments;
    }

    /**
     * The items an undeploy package removes, in the order they were added.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Arguments {

        @XmlElements({
                @XmlElement(name = "Page", type = PageKey.class),
                @XmlElement(name = "ComponentPresentation", type = ComponentPresentationKey.class),
                @XmlElement(name = "Component", type = ComponentKey.class),
                @XmlElement(name = "Binary", type = BinaryKey.class),
                @XmlElement(name = "Schema", type = Schema.class),
                @XmlElement(name = "Template", type = TemplateKey.class),
                @XmlElement(name = "Taxonomy", type = TaxonomyKey.class),
                @XmlElement(name = "StructureGroup", type = StructureGroupKey.class)
        })
        private List<Object> items = new ArrayList<>();

        public List<Object> getItems() {
            return items;
        }

        public void addPage(PageKey key) {
            items.add(key);
        }

        public void addComponentPresentation(ComponentPresentationKey key) {
            items.add(key);
        }

        public void addComponent(ComponentKey key) {
            items.add(key);
        }

        public void addBinary(BinaryKey key) {
            items.add(key);
        }

        public void addSchema(Schema schema) {
            items.add(schema);
        }

        public void addTemplate(TemplateKey key) {
            items.add(key);
        }

        public void addTaxonomy(TaxonomyKey key) {
            items.add(key);
        }

        public void addStructureGroup(StructureGroupKey key) {
            items.add(key);
        }
    }
}
