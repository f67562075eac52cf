package com.telmerex.meta;

import com.telmerex.broker.querying.MetadataType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One named field of custom metadata with its type and its values (a field can hold several values).
 */
public class NameValuePair implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final MetadataType metadataType;

    private final List<Object> values = new ArrayList<>();

    /**
     * Creates a field with a single value.
     *
     * @param name the field name
     * @param metadataType the type of the values
     * @param value the first value
     */
    public NameValuePair(String name, MetadataType metadataType, Object value) {
        this.name = name;
        this.metadataType = metadataType;
        this.values.add(value);
    }

    /**
     * Creates a field with the given values, in their order.
     *
     * @param name the field name
     * @param metadataType the type of the values
     * @param values the values
     */
    public NameValuePair(String name, MetadataType metadataType, List<Object> values) {
        this.name = name;
        this.metadataType = metadataType;
        if (values != null) {
            this.values.addAll(values);
        }
    }

    public String getName() {
        return name;
    }

    public MetadataType getMetadataType() {
        return metadataType;
    }

    /**
     * Adds a value after the present ones.
     *
     * @param value the value to add
     */
    public void addValue(Object value) {
        values.add(value);
    }

    /**
     * Gets the value of a single-valued field, or all values when the field has several.
     *
     * @return the only value, a list of the values, or null when there is none
     * @deprecated use {@link #getFirstValue()} or {@link #getMultipleValues()}
     */
    @Deprecated
    public Object getValue() {
        if (values.isEmpty()) {
            return null;
        }
        if (values.size() == 1) {
            return values.get(0);
        }
        return getMultipleValues();
    }

    /**
     * Gets the first value.
     *
     * @return the first value, or null when there is none
     */
    public Object getFirstValue() {
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Gets all values, in the order they were added.
     *
     * @return a read-only view of the values
     */
    public List<Object> getMultipleValues() {
        return Collections.unmodifiableList(values);
    }
}
