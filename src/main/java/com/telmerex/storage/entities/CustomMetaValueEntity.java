/*
 * Serializable record of one custom metadata value on an item, identified by its own value id plus
 * namespace, publication, item id and item type, with a key name, key type, schema id and path.
 * The value is spread over typed slots for strings, long strings, floats and dates, and getValue
 * hands it back as a plain Object that callers must check with instanceof before casting.
 */
package com.telmerex.storage.entities;

import com.telmerex.broker.querying.MetadataType;
import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.ItemMeta;

import java.io.Serializable;
import java.util.Date;

/**
 * Custom meta value entity
 */
public interface CustomMetaValueEntity extends Serializable {
    public abstract int getCustomMetaValueId();

    public abstract void setCustomMetaValueId(int id);

    public abstract int getNamespaceId();

    public abstract void setNamespaceId(int namespaceId);

    public abstract int getPublicationId();

    public abstract void setPublicationId(int publicationId);

    public abstract int getItemId();

    public abstract void setItemId(int itemId);

    public abstract String getKeyName();

    public abstract void setKeyName(String keyName);

    public abstract int getItemType();

    public abstract void setItemType(int itemType);

    public abstract int getKeyType();

    public abstract void setKeyType(int keyType);

    public abstract String getStringValue();

    public abstract void setStringValue(String stringValue);

    public abstract String getStringLobValue();

    public abstract void setStringLobValue(String stringLobValue);

    /**
     * Float, Date and the schema Integer are reference types, so a slot that holds no value can be
     * null.
     */
    public abstract Float getFloatValue();

    public abstract void setFloatValue(Float floatValue);

    public abstract Date getDateValue();

    public abstract void setDateValue(Date dateValue);

    public abstract Integer getSchemaId();

    public abstract void setSchemaId(Integer schemaId);

    public abstract String getPath();

    public abstract void setPath(String path);

    /**
     * No setter exists for the metadata type, so through this interface it can only be read.
     */
    public abstract MetadataType getMetadataType();

    public abstract ItemMeta getRelatedItem();

    public abstract void setRelatedItem(ItemMeta relatedItem);

    /**
     * Get the value of the meta which can be either any combination of
     * the following: String, Float, Date
     *
     * @return the meta value
     */
    public abstract Object getValue();
}
