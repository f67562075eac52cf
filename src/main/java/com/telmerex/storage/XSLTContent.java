/*
 * Maps one template's XSLT text together with its namespace and modification time. Both
 * publication id and xslt id carry @Id, so the pair forms the key. getPK returns a fresh instance
 * that carries just that pair. equals and hashCode compare only the pair, so a key instance equals
 * any full instance with the same two ids.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.XSLTContentEntity;

import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * The XSLT of a template: the XSLT_CONTENT table, keyed by (publication, xslt).
 */
@Entity
@Table(name = "XSLT_CONTENT")
public class XSLTContent extends BaseEntityImpl implements XSLTContentEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 1 for instances made with the no-argument constructor; the five-argument
     * constructor overwrites it.
     */
    private int namespaceId = 1;

    private int publicationId;

    private int xsltId;

    private Date lastModified;

    private String content;

    public XSLTContent() {
    }

    /**
     * @param namespaceId   the namespace
     * @param publicationId the publication
     * @param xsltId        the id of the XSLT (its template)
     * @param lastModified  the time of the last change, in milliseconds
     * @param content       the XSLT
     */
    public XSLTContent(int namespaceId, int publicationId, int xsltId, long lastModified, String content) {
        this.namespaceId = namespaceId;
        this.publicationId = publicationId;
        this.xsltId = xsltId;
        // Wraps epoch milliseconds in a Date; for example, 0 gives the start of 1970 UTC.
        this.lastModified = new Date(lastModified);
        this.content = content;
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
    @Column(name = "XSLT_ID")
    public int getXsltId() {
        return xsltId;
    }

    @Override
    public void setXsltId(int xsltId) {
        this.xsltId = xsltId;
    }

    @Override
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LAST_MODIFIED")
    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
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
     * The key: a copy holding only publication and xslt id.
     */
    @Override
    @Transient
    public Object getPK() {
        // Built with the no-argument constructor, so the key has namespace 1 and a null time and
        // null content. None of these take part in equality.
        XSLTContent key = new XSLTContent();
        key.setPublicationId(publicationId);
        key.setXsltId(xsltId);
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof XSLTContent)) {
            return false;
        }
        XSLTContent that = (XSLTContent) o;
        // Namespace, time and content are left out of the comparison, so two versions of the same
        // XSLT compare equal.
        return publicationId == that.publicationId && xsltId == that.xsltId;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances share a hash.
        return Objects.hash(publicationId, xsltId);
    }
}
