/*
 * Serializable publication record with a namespace id, numeric id, title and key, plus separate
 * path and URL pairs for the publication itself and for its multimedia; all members are plain
 * getter and setter pairs.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;

import java.io.Serializable;

/**
 * Interface for storing Publication information in storage.
 */

public interface PublicationEntity extends Serializable {
    public int getNamespaceId();

    public void setNamespaceId(int namespaceId);

    public int getId();

    public void setId(int id);

    public String getTitle();

    public void setTitle(String title);

    public String getKey();

    public void setKey(String key);

    public String getPublicationPath();

    public void setPublicationPath(String publicationPath);

    public String getPublicationUrl();

    public void setPublicationUrl(String publicationUrl);

    public String getMultimediaPath();

    public void setMultimediaPath(String multimediaPath);

    public String getMultimediaUrl();

    public void setMultimediaUrl(String multimediaUrl);
}
