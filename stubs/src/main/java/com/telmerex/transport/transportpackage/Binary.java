/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): a binary in a package.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.util.TCMURI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A binary (one variant of a multimedia component's file): its id, variant, structure group, path, URL,
 * description and MIME type. Its content is the file at its path under the package's Binaries folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Binary {

    private static final int COMPONENT_ITEM_TYPE = 16;

    @XmlAttribute(name = "Id")
    private TCMURI id;

    @XmlAttribute(name = "VariantId")
    private String variantId;

    @XmlAttribute(name = "StructureGroupId")
    private String structureGroupId;

    @XmlElement(name = "Path")
    private String path;

    @XmlElement(name = "UrlPath")
    private String urlPath;

    @XmlElement(name = "Description")
    private String description;

    @XmlElement(name = "Type")
    private String type;

    public TCMURI getId() {
        return id;
    }

    public void setId(TCMURI id) {
        this.id = id;
    }

    /**
     * @return a new key naming this binary variant, with its file name
     */
    public BinaryKey getKey() {
        BinaryKey key = new BinaryKey(id, variantId, structureGroupId);
        if (path != null) {
            key.setName(path.substring(path.lastIndexOf('/') + 1));
        }
        return key;
    }

    public String getVariantId() {
        return variantId;
    }

    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    public String getStructureGroupId() {
        return structureGroupId;
    }

    public void setStructureGroupId(String structureGroupId) {
        this.structureGroupId = structureGroupId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the binary's metadata as the content delivery API sees it
     */
    public BinaryMetaFacade getBinaryMetaFacade() {
        return new BinaryMetaFacade();
    }

    /**
     * The binary's metadata, read from the binary.
     */
    public class BinaryMetaFacade implements com.telmerex.meta.BinaryMeta {

        @Override
        public long getId() {
            return id == null ? 0 : id.getItemId();
        }

        @Override
        public int getPublicationId() {
            return id == null ? 0 : id.getPublicationId();
        }

        @Override
        public String getVariantId() {
            return variantId == null || variantId.isEmpty() ? null : variantId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String getURLPath() {
            return urlPath != null ? urlPath : path;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getStructureGroupId() {
            return structureGroupId;
        }

        /**
         * @return true: a binary in a package is the content of a (multimedia) component unless its id names
         *         another item type
         */
        @Override
        public boolean isComponent() {
            return id == null || id.getItemType() == COMPONENT_ITEM_TYPE;
        }
    }
}
