/*
 * Entity for a PUBLICATIONS row. The publication id is the key and getPK returns it boxed. The
 * title, the key string and four location strings for pages and multimedia are plain columns, read
 * and written through the annotated getters and setters. toString renders every field.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.PublicationEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A publication and where its pages and multimedia files are published: the PUBLICATIONS table.
 */
@Entity
@Table(name = "PUBLICATIONS")
public class Publication extends BaseEntityImpl implements PublicationEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 1 unless a caller sets another namespace.
     */
    private int namespaceId = 1;

    private int id;

    private String title;

    /**
     * A text column, distinct from the numeric id that getPK returns.
     */
    private String key;

    private String publicationPath;

    private String publicationUrl;

    private String multimediaPath;

    private String multimediaUrl;

    public Publication() {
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
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    @Column(name = "PUBLICATION_TITLE")
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    @Column(name = "PUBLICATION_KEY")
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    @Column(name = "PUBLICATION_PATH")
    public String getPublicationPath() {
        return publicationPath;
    }

    @Override
    public void setPublicationPath(String publicationPath) {
        this.publicationPath = publicationPath;
    }

    @Override
    @Column(name = "PUBLICATION_URL")
    public String getPublicationUrl() {
        return publicationUrl;
    }

    @Override
    public void setPublicationUrl(String publicationUrl) {
        this.publicationUrl = publicationUrl;
    }

    @Override
    @Column(name = "MULTIMEDIA_PATH")
    public String getMultimediaPath() {
        return multimediaPath;
    }

    @Override
    public void setMultimediaPath(String multimediaPath) {
        this.multimediaPath = multimediaPath;
    }

    @Override
    @Column(name = "MULTIMEDIA_URL")
    public String getMultimediaUrl() {
        return multimediaUrl;
    }

    @Override
    public void setMultimediaUrl(String multimediaUrl) {
        this.multimediaUrl = multimediaUrl;
    }

    /**
     * Returns the numeric id boxed: for id 12 the key is Integer 12, not the PUBLICATION_KEY text.
     */
    @Override
    @Transient
    public Object getPK() {
        return id;
    }

    /**
     * All the fields; the undo wrapper compares publications by this text.
     */
    @Override
    public String toString() {
        // Every field appears, so a change to any one of them changes the text. A field added to
        // the class must also be added here, or a change to it would leave the text the same.
        // Strings are quoted, so a null title prints as title='null'.
        return "Publication{namespaceId=" + namespaceId + ", id=" + id + ", title='" + title + "', key='" + key
                + "', publicationPath='" + publicationPath + "', publicationUrl='" + publicationUrl
                + "', multimediaPath='" + multimediaPath + "', multimediaUrl='" + multimediaUrl + "'}";
    }
}
