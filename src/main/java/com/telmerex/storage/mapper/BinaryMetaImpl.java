package com.telmerex.storage.mapper;

import com.telmerex.meta.BinaryMeta;
import com.telmerex.meta.CustomMeta;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCDURI;

/**
 * Default Implementation of <code>BinaryMeta</code>, which is immutable.
 */
public class BinaryMetaImpl implements BinaryMeta, ObjectSizeProvider {

    /**
     * Fields are set only in the constructor; there are no setters.
     */
    private String type;
    private TCDURI uri;
    private String path;

    private String urlPath;
    private boolean isComponent;
    private String description;
    private String structureGroupId;

    private CustomMeta customMeta;

    /**
     * Only structureGroupId goes through StringUtils.normalizeString; every other argument is
     * stored as given.
     */
    public BinaryMetaImpl(TCDURI uri, String structureGroupId, String type, String path, String description, boolean isComponent, String urlPath, CustomMeta customMeta) {

        this.uri = uri;
        this.type = type;
        this.path = path;
        this.description = description;
        this.isComponent = isComponent;
        this.urlPath = urlPath;
        this.structureGroupId = StringUtils.normalizeString(structureGroupId);
        this.customMeta = customMeta;
    }

    public BinaryMetaImpl(TCDURI uri, String type, String path, String description, boolean isComponent, String urlPath) {
        // This shorter form leaves structureGroupId and customMeta null.
        this(uri, null, type, path, description, isComponent, urlPath, null);
    }

    /**
     * Estimated footprint: the fixed part plus each string, plus the URI's own estimate only when
     * uri is not null.
     */
    public int getObjectSize() {
        // 33 = 6mandatory fields * 4 + 9, (structureGroupId can be null)
        int size = 33 + ObjectSize.sizeofString(type) + ObjectSize.sizeofString(path) + ObjectSize.sizeofString(urlPath) + ObjectSize.sizeofString(description) + ObjectSize.sizeofString(structureGroupId);
        if (uri!=null)
            size += uri.getObjectSize();
        return size;
    }

    /**
     * Returns the type of this binary content (subcomponent or multimedia component).
     *
     * @return the type of this binary content (subcomponent or multimedia component).
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the URI of this binary content.
     *
     * @return the URI of this binary content.
     */
    public TCDURI getURI() {
        return uri;
    }

    /**
     * @return the id of the structure group that this binary belongs to
     */
    public String getStructureGroupId() {
        return structureGroupId;
    }

    /**
     * Returns the id of this binary content.
     *
     * @return the id of this binary content.
     */
    public long getId() {
        // Unlike getObjectSize, this and the other URI-backed getters dereference uri directly and
        // throw NullPointerException when it is null.
        return uri.getItemId();
    }

    /**
     * Returns the publication id of this binary content. In case the content is
     * part of a variant this will be the source publication id.
     *
     * @return the publication id of this binary content.
     */
    public int getPublicationId() {
        return uri.getPublicationId();
    }

    /**
     * Returns the variant id of the binary content. Or null if there is no variant definition.
     * @return the variant id of the binary content. Or null if there is no variant definition.
     */
    public String getVariantId() {
        return uri.getVariantId();
    }

    /**
     * Returns the path of this binary content on the file system.
     *
     * @return the path of this binary content on the system.
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the path of this binary content in the website.
     *
     * @return the path of this binary content in the website.
     */
    public String getURLPath() {
        // Falls back to the file-system path when no URL path was given.
        return urlPath == null ? path : urlPath;
    }

    /**
     * Returns the description of the binary content
     *
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Indicates whether or not this binary content is a component (subcomponent or multimedia component).
     *
     * @return true if this binary content is a binary content (subcomponent or multimedia component).
     */
    public boolean isComponent() {
        return isComponent;
    }

    /**
     * Returns a String representation of this binary content.
     */
    public String toString() {
        // Prints the stored urlPath, which may be null, not the path fallback used by getURLPath;
        // uri must be non-null here too.
        return "[BinaryMeta " + uri.toString() + ", " + type + ", " + path + ", " + urlPath + "]";
    }

    public CustomMeta getCustomMeta() {
        return customMeta;
    }
}
