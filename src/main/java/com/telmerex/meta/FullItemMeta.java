package com.telmerex.meta;

import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * Item metadata that also carries its custom metadata as the XML document it was published in, with the
 * types of its fields, so that a store can convert it into {@link CustomMeta} itself.
 */
public interface FullItemMeta {

    /**
     * Gets the custom metadata as published.
     *
     * @return the custom metadata document, or null
     */
    Document getCustomMetaAsDocument();

    /**
     * Gets the types of the custom metadata fields.
     *
     * @return a map from field name to its XML schema type name ("dateTime", "float", ...), or null
     */
    HashMap<String, String> getCustomMetaTypeMap();

    /**
     * Hands over the custom metadata that a store converted from {@link #getCustomMetaAsDocument()}.
     *
     * @param customMeta the converted custom metadata
     */
    void setInternalCustomMeta(CustomMeta customMeta);
}
