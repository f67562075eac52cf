/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): a structure group in a package.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A structure group: its id, title, directory and parent. In XML:
 * {@code <StructureGroup Id="tcm:1-5-4"><Title/><Directory/><ParentStructureGroup Id="tcm:1-2-4"/></StructureGroup>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StructureGroup {

    @XmlAttribute(name = "Id")
    private TCMURI id;

    @XmlElement(name = "Title")
    private String title;

    @XmlElement(name = "Directory")
    private String directory;

    @XmlElement(name = "ParentStructureGroup")
    private StructureGroupParent parentStructureGroup;

    public TCMURI getId() {
        return id;
    }

    public void setId(TCMURI id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public StructureGroupParent getParentStructureGroup() {
        return parentStructureGroup;
    }

    /**
     * @param parentId the id of the parent structure group; null or empty for a root structure group
     */
    public void setParentStructureGroup(String parentId) {
        this.parentStructureGroup = parentId == null || parentId.isEmpty() ? null : new StructureGroupParent(parentId);
    }

    /**
     * The parent of a structure group, by id.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class StructureGroupParent {

        @XmlAttribute(name = "Id")
        private String id;

        public StructureGroupParent() {
        }

        public StructureGroupParent(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
