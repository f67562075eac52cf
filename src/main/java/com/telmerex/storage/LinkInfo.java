/*
 * Entity row for LINK_INFO whose five-column composite key is declared through LinkInfoPK. The
 * provider reads and writes each column through the annotated getters and setters. getPK packs the
 * current key fields into a fresh LinkInfoPK for callers that need the key as one value. Rows for
 * the same page and component differ by template or position, while priority and URL are plain
 * data.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.LinkInfoEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Where a component presentation is placed on a page, used to resolve component links:
 * the LINK_INFO table.
 */
@Entity
@Table(name = "LINK_INFO")
@IdClass(LinkInfoPK.class)
public class LinkInfo extends BaseEntityImpl implements LinkInfoEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 1, so a row gets namespace 1 unless a caller sets another.
     */
    private int namespaceId = 1;

    private int publicationId;

    private int pageId;

    private int componentId;

    private int templateId;

    private int componentPosition;

    private int templatePriority;

    private String url;

    public LinkInfo() {
    }

    @Override
    @Column(name = "NAMESPACE_ID", nullable = false)
    public int getNamespaceId() {
        return namespaceId;
    }

    @Override
    public void setNamespaceId(int namespaceId) {
        this.namespaceId = namespaceId;
    }

    @Override
    @Id
    @Column(name = "PUBLICATION_ID")
    public int getPublicationId() {
        return publicationId;
    }

    @Override
    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    @Override
    @Id
    @Column(name = "PAGE_ID")
    public int getPageId() {
        return pageId;
    }

    @Override
    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    @Override
    @Id
    @Column(name = "COMPONENT_ID")
    public int getComponentId() {
        return componentId;
    }

    @Override
    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    @Override
    @Id
    @Column(name = "TEMPLATE_ID")
    public int getTemplateId() {
        return templateId;
    }

    @Override
    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    @Override
    @Id
    @Column(name = "COMPONENT_POSITION")
    public int getComponentPosition() {
        return componentPosition;
    }

    @Override
    public void setComponentPosition(int componentPosition) {
        this.componentPosition = componentPosition;
    }

    @Override
    @Column(name = "TEMPLATE_PRIORITY")
    public int getTemplatePriority() {
        return templatePriority;
    }

    @Override
    public void setTemplatePriority(int templatePriority) {
        this.templatePriority = templatePriority;
    }

    @Override
    @Column(name = "URL")
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Builds a new key on each call from the current values, so a key taken earlier does not
     * follow later setter calls. For example, publication 2, page 40, component 7, template 9 and
     * position 0 yield LinkInfoPK{publicationId=2, pageId=40, componentId=7, templateId=9,
     * componentPosition=0}.
     */
    @Override
    @Transient
    public Object getPK() {
        return new LinkInfoPK(publicationId, pageId, componentId, templateId, componentPosition);
    }
}
