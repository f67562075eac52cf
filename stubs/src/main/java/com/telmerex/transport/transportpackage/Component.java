/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): a component in a package.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.FullItemMeta;
import com.telmerex.util.TCMURI;

import java.util.Date;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.w3c.dom.Document;

/**
 * A component's metadata: its id, whether it is a multimedia component, its mandatory fields (owning
 * publication, schema, title, categories, version), its first publication date and its custom metadata.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Component {

    private static final int COMPONENT_ITEM_TYPE = 16;

    @XmlAttribute(name = "Id")
    private TCMURI id;

    @XmlAttribute(name = "Multimedia")
    private boolean multimedia;

    @XmlElement(name = "Mandatory")
    private MandatoryFields mandatory;

    @XmlElement(name = "InitialPublicationDate")
    private Date initialPublicationDate;

    @XmlElement(name = "CustomMetaData")
    private CustomMetaData customMetaData;

    @XmlTransient
    private ComponentMetaFacade componentMetaFacade;

    public TCMURI getId() {
        return id;
    }

    public void setId(TCMURI id) {
        this.id = id;
    }

    /**
     * @return a new key naming this component
     */
    public ComponentKey getKey() {
        return new ComponentKey(id);
    }

    /**
     * @return the id of the component's schema, or null when the package does not give it
     */
    public TCMURI getSchemaId() {
        return mandatory == null || mandatory.getSchema() == null ? null : mandatory.getSchema().getId();
    }

    public boolean isMultimedia() {
        return multimedia;
    }

    public void setMultimedia(boolean multimedia) {
        this.multimedia = multimedia;
    }

    public MandatoryFields getMandatory() {
        return mandatory;
    }

    public void setMandatory(MandatoryFields mandatory) {
        this.mandatory = mandatory;
    }

    public Date getInitialPublicationDate() {
        return initialPublicationDate;
    }

    public void setInitialPublicationDate(Date initialPublicationDate) {
        this.initialPublicationDate = initialPublicationDate;
    }

    public CustomMetaData getCustomMetaData() {
        return customMetaData;
    }

    public void setCustomMetaData(CustomMetaData customMetaData) {
        this.customMetaData = customMetaData;
    }

    /**
     * @return the component's metadata as the content delivery API sees it; the same facade each time
     */
    public ComponentMetaFacade getComponentMetaFacade() {
        if (componentMetaFacade == null) {
            componentMetaFacade = new ComponentMetaFacade();
        }
        return componentMetaFacade;
    }

    /**
     * The component's metadata, read from the component. Its custom metadata is what the storage converted from
     * the published document ({@link #setInternalCustomMeta}), else the package's own, converted the same way;
     * its last publication date is when it was made.
     */
    public class ComponentMetaFacade implements com.telmerex.meta.ComponentMeta, FullItemMeta {

        private final Date publicationDate = new Date();

        private CustomMeta customMeta;

        @Override
        public int getId() {
            return id == null ? 0 : id.getItemId();
        }

        @Override
        public int getType() {
            return id == null ? COMPONENT_ITEM_TYPE : id.getItemType();
        }

        @Override
        public String getTitle() {
            return mandatory == null ? null : mandatory.getTitle();
        }

        @Override
        public int getMinorVersion() {
            return versionInfo() == null ? 0 : (int) versionInfo().getRevision();
        }

        @Override
        public int getMajorVersion() {
            return versionInfo() == null ? 0 : versionInfo().getVersion();
        }

        @Override
        public Date getModificationDate() {
            return versionInfo() == null ? null : versionInfo().getVersionDate();
        }

        @Override
        public Date getInitialPublicationDate() {
            return initialPublicationDate;
        }

        @Override
        public Date getLastPublicationDate() {
            return publicationDate;
        }

        @Override
        public Date getCreationDate() {
            return versionInfo() == null ? null : versionInfo().getCreationDate();
        }

        @Override
        public int getPublicationId() {
            return id == null ? 0 : id.getPublicationId();
        }

        @Override
        public int getOwningPublicationId() {
            return Facades.owningPublicationId(mandatory == null ? null : mandatory.getOwningPublication(),
                    getPublicationId());
        }

        @Override
        public com.telmerex.meta.Category[] getCategories() {
            return Facades.categories(mandatory == null ? null : mandatory.getCategoryList());
        }

        @Override
        public int getSchemaId() {
            return Facades.itemId(Component.this.getSchemaId());
        }

        @Override
        public boolean isMultimedia() {
            return multimedia;
        }

        @Override
        public String getAuthor() {
            return versionInfo() == null ? null : versionInfo().getAuthor();
        }

        @Override
        public CustomMeta getCustomMeta() {
            return customMeta != null ? customMeta : Facades.customMeta(customMetaData);
        }

        @Override
        public Document getCustomMetaAsDocument() {
            return TransportXml.customMetaDocument(customMetaData);
        }

        @Override
        public HashMap<String, String> getCustomMetaTypeMap() {
            return TransportXml.customMetaTypeMap(customMetaData);
        }

        @Override
        public void setInternalCustomMeta(CustomMeta customMeta) {
            this.customMeta = customMeta;
        }

        private VersionInfo versionInfo() {
            return mandatory == null ? null : mandatory.getVersionInfo();
        }
    }
}
