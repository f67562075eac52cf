/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): a page in a package.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.FullItemMeta;
import com.telmerex.util.TCMURI;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

import org.w3c.dom.Document;

/**
 * A page's metadata: id, title, file path, URL, charset and code page, template, owning publication, structure
 * group, first publication date, version, custom metadata, categories, the component presentations on it, the
 * binaries it refers to and the metadata its rendering added. Its content is a file in the package's Pages
 * folder, named after the last part of its path.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Page {

    private static final int PAGE_ITEM_TYPE = 64;

    @XmlAttribute(name = "Id")
    private TCMURI id;

    @XmlElement(name = "Title")
    private String title;

    @XmlElement(name = "Path")
    private String path;

    @XmlElement(name = "UrlPath")
    private String urlPath;

    @XmlElement(name = "CharsetName")
    private String charsetName;

    @XmlElement(name = "CodePage")
    private int codePage;

    @XmlElement(name = "Template")
    private TemplateKey template;

    @XmlElement(name = "OwningPublication")
    private IdHolder owningPublication;

    @XmlElement(name = "StructureGroup")
    private IdHolder structureGroup;

    @XmlElement(name = "InitialPublicationDate")
    private Date initialPublicationDate;

    @XmlElement(name = "VersionInfo")
    private VersionInfo versionInfo;

    @XmlElement(name = "CustomMetaData")
    private CustomMetaData customMetaData;

    @XmlElementWrapper(name = "Categories")
    @XmlElement(name = "Category")
    private List<Category> categoryList = new ArrayList<>();

    @XmlElementWrapper(name = "ComponentPresentations")
    @XmlElement(name = "ComponentPresentation")
    private List<ComponentPresentationKey> componentPresentations = new ArrayList<>();

    @XmlElementWrapper(name = "Binaries")
    @XmlElement(name = "Binary")
    private List<BinaryKey> binaries = new ArrayList<>();

    @XmlElementWrapper(name = "RenderAddedMetaData")
    @XmlAnyElement
    private List<Object> renderAddedMetaData = new ArrayList<>();

    @XmlTransient
    private PageMetaFacade pageMetaFacade;

    public TCMURI getId() {
        return id;
    }

    public void setId(TCMURI id) {
        this.id = id;
    }

    /**
     * @return a new key naming this page, with its file name
     */
    public PageKey getKey() {
        PageKey key = new PageKey(id);
        if (path != null) {
            key.setName(path.substring(path.lastIndexOf('/') + 1));
        }
        return key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getURLPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public int getCodePage() {
        return codePage;
    }

    public void setCodePage(int codePage) {
        this.codePage = codePage;
    }

    public TemplateKey getTemplate() {
        return template;
    }

    public void setTemplate(TemplateKey template) {
        this.template = template;
    }

    public IdHolder getOwningPublication() {
        return owningPublication;
    }

    public void setOwningPublication(IdHolder owningPublication) {
        this.owningPublication = owningPublication;
    }

    public IdHolder getStructureGroup() {
        return structureGroup;
    }

    public void setStructureGroup(IdHolder structureGroup) {
        this.structureGroup = structureGroup;
    }

    public Date getInitialPublicationDate() {
        return initialPublicationDate;
    }

    public void setInitialPublicationDate(Date initialPublicationDate) {
        this.initialPublicationDate = initialPublicationDate;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    public CustomMetaData getCustomMetaData() {
        return customMetaData;
    }

    public void setCustomMetaData(CustomMetaData customMetaData) {
        this.customMetaData = customMetaData;
    }

    public List<Category> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<Category> categoryList) {
        this.categoryList = categoryList;
    }

    public Iterator<ComponentPresentationKey> getComponentPresentationKeys() {
        return componentPresentations.iterator();
    }

    public void addComponentPresentation(ComponentPresentationKey key) {
        componentPresentations.add(key);
    }

    public List<BinaryKey> getBinaries() {
        return binaries;
    }

    public void addBinary(BinaryKey key) {
        binaries.add(key);
    }

    /**
     * @return the render-added metadata written as XML, or null when there is none
     */
    public String getRenderAddedMetaData() {
        return TransportXml.toXml(renderAddedMetaData);
    }

    /**
     * @param renderAddedMetaData the render-added metadata as XML nodes
     */
    public void setRenderAddedMetaData(List<Object> renderAddedMetaData) {
        this.renderAddedMetaData = renderAddedMetaData == null ? new ArrayList<>() : renderAddedMetaData;
    }

    /**
     * @return the page's metadata as the content delivery API sees it; the same facade each time
     */
    public PageMetaFacade getPageMetaFacade() {
        if (pageMetaFacade == null) {
            pageMetaFacade = new PageMetaFacade();
        }
        return pageMetaFacade;
    }

    /**
     * The page's metadata, read from the page. Its custom metadata is what the storage converted from the
     * published document ({@link #setInternalCustomMeta}), else the package's own, converted the same way;
     * its last publication date is when it was made.
     */
    public class PageMetaFacade implements com.telmerex.meta.PageMeta, FullItemMeta {

        private final Date publicationDate = new Date();

        private CustomMeta customMeta;

        @Override
        public int getId() {
            return Facades.itemId(id);
        }

        @Override
        public int getType() {
            return id == null ? PAGE_ITEM_TYPE : id.getItemType();
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public int getMinorVersion() {
            return versionInfo == null ? 0 : (int) versionInfo.getRevision();
        }

        @Override
        public int getMajorVersion() {
            return versionInfo == null ? 0 : versionInfo.getVersion();
        }

        @Override
        public Date getModificationDate() {
            return versionInfo == null ? null : versionInfo.getVersionDate();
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
            return versionInfo == null ? null : versionInfo.getCreationDate();
        }

        @Override
        public int getPublicationId() {
            return id == null ? 0 : id.getPublicationId();
        }

        @Override
        public int getOwningPublicationId() {
            return Facades.owningPublicationId(owningPublication, getPublicationId());
        }

        @Override
        public com.telmerex.meta.Category[] getCategories() {
            return Facades.categories(categoryList);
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
        public int getTemplateId() {
            return template == null ? 0 : Facades.itemId(template.getId());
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
    }
}
