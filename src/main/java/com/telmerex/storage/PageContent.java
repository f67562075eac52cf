/*
 * Entity holding the stored text of one page per publication, together with its charset name.
 * Publication id and page id form the key. equals and hashCode use only those two, and getPK
 * returns a second PageContent carrying just them, so the key object equals the full entity it
 * came from.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.PageContentEntity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * The content of a published page: the PAGE_CONTENT table, keyed by (publication, page).
 */
@Entity
@Table(name = "PAGE_CONTENT")
public class PageContent extends BaseEntityImpl implements PageContentEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 1; it is part of neither the key nor equality.
     */
    private int namespaceId = 1;

    private int publicationId;

    private int pageId;

    private String content;

    private String charSet;

    public PageContent() {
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
    @Lob
    @Column(name = "CONTENT")
    public String getContent() {
        return content;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The name of the character set of the content.
     */
    @Override
    @Column(name = "CHARSET")
    public String getCharSet() {
        return charSet;
    }

    @Override
    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    /**
     * The key: a copy holding only publication and page id.
     */
    @Override
    @Transient
    public Object getPK() {
        // The copy keeps namespaceId 1 from its initialiser and leaves content and charSet null;
        // only the two key fields are copied.
        PageContent key = new PageContent();
        key.setPublicationId(publicationId);
        key.setPageId(pageId);
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof rather than a class check, so a subclass instance with the same
        // publication and page ids also counts as equal. For example, entity (5, 100) equals its
        // key copy (5, 100) whatever its content.
        if (!(o instanceof PageContent)) {
            return false;
        }
        PageContent that = (PageContent) o;
        return publicationId == that.publicationId && pageId == that.pageId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(publicationId, pageId);
    }
}
