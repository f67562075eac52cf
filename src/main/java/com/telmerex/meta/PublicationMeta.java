package com.telmerex.meta;

/**
 * The metadata of a publication: its id, title, key and the paths and URLs of its content and multimedia.
 */
public interface PublicationMeta {

    int getId();

    void setId(int id);

    void setTitle(String title);

    void setKey(String key);

    /**
     * Sets the root path where the publication's pages are published.
     *
     * @param publicationPath the path
     */
    void setPublicationPath(String publicationPath);

    /**
     * Sets the root URL under which the web site serves the publication's pages.
     *
     * @param publicationUrl the URL
     */
    void setPublicationUrl(String publicationUrl);

    /**
     * Sets the root path where the publication's binaries are published.
     *
     * @param multimediaPath the path
     */
    void setMultimediaPath(String multimediaPath);

    /**
     * Sets the root URL under which the web site serves the publication's binaries.
     *
     * @param multimediaUrl the URL
     */
    void setMultimediaUrl(String multimediaUrl);

    void setCustomMeta(CustomMeta customMeta);
}
