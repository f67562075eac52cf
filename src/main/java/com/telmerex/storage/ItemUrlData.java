/*
 * Immutable record of where one published item lives: its namespace, publication and item ids,
 * file path, URL path and last publish date. All fields are final and set once in the constructor,
 * and equality covers all six.
 */
package com.telmerex.storage;

import java.util.Date;
import java.util.Objects;

/**
 * The file path and URL path of a published item.
 */
public class ItemUrlData implements UrlData {

    private final int namespaceId;

    private final int publicationId;

    private final int itemId;

    private final String path;

    private final String urlPath;

    private final Date lastPublishDate;

    public ItemUrlData(int namespaceId, int publicationId, int itemId, String path, String urlPath, Date lastPublishDate) {
        this.namespaceId = namespaceId;
        this.publicationId = publicationId;
        this.itemId = itemId;
        this.path = path;
        this.urlPath = urlPath;
        this.lastPublishDate = lastPublishDate;
    }

    @Override
    public int getNamespaceId() {
        return namespaceId;
    }

    @Override
    public int getPublicationId() {
        return publicationId;
    }

    @Override
    public int getItemId() {
        return itemId;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getUrlPath() {
        return urlPath;
    }

    @Override
    public Date getLastPublishDate() {
        return lastPublishDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class check, so a subclass instance never equals an ItemUrlData.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ItemUrlData that = (ItemUrlData) o;
        // Paths and date are compared with Objects.equals, so nulls match each other. Two records
        // for the same item that differ only in path or publish date are not equal.
        return namespaceId == that.namespaceId && publicationId == that.publicationId && itemId == that.itemId
                && Objects.equals(path, that.path) && Objects.equals(urlPath, that.urlPath)
                && Objects.equals(lastPublishDate, that.lastPublishDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespaceId, publicationId, itemId, path, urlPath, lastPublishDate);
    }
}
