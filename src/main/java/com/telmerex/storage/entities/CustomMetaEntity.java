package com.telmerex.storage.entities;

import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.NameValuePair;

import java.io.Serializable;
import java.util.Map;

/**
 * Interface for storing CustomMeta information in storage.
 */
public interface CustomMetaEntity extends Serializable {
    public boolean isEmpty();

    public String getName();

    /**
     * Nested custom meta keyed by name; getChild returns one child by its parent key name, or
     * null.
     */
    public Map<String,CustomMeta> getChildren();

    /**
     * A key may hold several values; getFirstValue returns only the first of them, or null for a
     * missing key.
     */
    public Map<String,NameValuePair> getNameValues();

    /**
     * Gets a value of the custom meta key with the specified name.
     * If the custom meta key has multiple values, it returns the first one.
     * If you expect a single value, consider using
     * {@link #getFirstValue(String)} instead to make this clear.
     *
     * @param keyName The name of the custom meta key
     * @return The (first) value of the custom metadata or <c>null</c> if the key doesn't exist.
     * @deprecated Use getFirstValue instead
     */
    @Deprecated
    public Object getValue(String keyName);

    /**
     * Gets the first value of the custom meta key with the specified name.
     *
     * @param keyName The name of the custom meta key
     * @return The first value or <c>null</c> if the key doesn't exist.
     */
    public Object getFirstValue(String keyName);

    /**
     * The child custom meta with a specified parent key name.
     *
     * @param keyName The name of the parent custom meta key
     * @return The stored meta represented as CustomMetaEntity object or <c>null</c> if the meta can't be found.
     */
    public CustomMetaEntity getChild(String keyName);
}
