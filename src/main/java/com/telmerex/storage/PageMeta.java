/*
 * Page-specific part of the item metadata, mapped to PAGE on top of what ItemMeta maps. Both
 * constructors fix the item type to the page code and the item selector to "page". The second
 * constructor also copies the template id, file path and URL path from a broker page object.
 * getObjectSize extends the parent's size estimate with this class's strings.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.PageMetaEntity;
import com.telmerex.util.ObjectSize;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Metadata of a published page: the PAGE table, joined to ITEMS.
 */
@Entity
@Table(name = "PAGE")
public class PageMeta extends ItemMeta implements PageMetaEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Item type code that both constructors write for every page.
     */
    private static final int PAGE_ITEM_TYPE = 64;

    private int templateId;

    private String fileName;

    private String url;

    private Integer schemaId;

    private Integer contentId;

    public PageMeta() {
        setItemType(PAGE_ITEM_TYPE);
        setItemSelector("page");
    }

    /**
     * Creates the metadata of a page from its broker form.
     *
     * @param pageMeta the broker page metadata
     */
    public PageMeta(com.telmerex.meta.PageMeta pageMeta) {
        // The parent constructor receives the page type code and the broker object's custom
        // metadata. schemaId and contentId are not copied and stay null.
        super(pageMeta, pageMeta.getCustomMeta(), PAGE_ITEM_TYPE);
        setItemSelector("page");
        this.templateId = pageMeta.getTemplateId();
        this.fileName = pageMeta.getPath();
        this.url = pageMeta.getURLPath();
    }

    @Override
    @Column(name = "TEMPLATE_ID")
    public int getTemplateId() {
        return templateId;
    }

    @Override
    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    /**
     * The path of the page file.
     */
    @Override
    @Column(name = "FILENAME")
    public String getFileName() {
        return fileName;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The URL path of the page.
     */
    @Override
    @Column(name = "URL")
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    @Column(name = "SCHEMA_ID")
    public Integer getSchemaId() {
        return schemaId;
    }

    @Override
    public void setSchemaId(Integer schemaId) {
        this.schemaId = schemaId;
    }

    @Override
    @Column(name = "CONTENT_ID")
    public Integer getContentId() {
        return contentId;
    }

    @Override
    public void setContentId(Integer contentId) {
        this.contentId = contentId;
    }

    @Override
    @Transient
    public int getObjectSize() {
        // Adds a fixed 16 and the string sizes of fileName and url to the parent estimate;
        // schemaId and contentId get no term of their own.
        return super.getObjectSize() + 16 + ObjectSize.sizeofString(fileName) + ObjectSize.sizeofString(url);
    }
}
