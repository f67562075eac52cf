/*
 * Adds a schema id and a multimedia flag to the shared item metadata of ItemImpl. Instances are
 * either copied from a storage-layer ComponentMeta, whose common fields ItemImpl fills, or built
 * empty and filled through the setters.
 */
package com.telmerex.storage.mapper;

import com.telmerex.meta.ComponentMeta;
import com.telmerex.util.ObjectSizeProvider;

public class ComponentMetaImpl extends ItemImpl implements ComponentMeta, ObjectSizeProvider {

    private int schemaId;
    private boolean isMultimedia;

    public ComponentMetaImpl() {}

    public ComponentMetaImpl(com.telmerex.storage.ComponentMeta componentMeta) {
        super(componentMeta);
        this.schemaId = componentMeta.getSchemaId();
        this.isMultimedia = componentMeta.isMultimedia();
    }

    /**
     * Extends the item's size estimate with a fixed amount for the two extra fields.
     */
    public int getObjectSize() {
        int size = super.getObjectSize();
        size += 13; // 3 * 4 + 1
        return size;
    }

    public int getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(int schemaId) {
        this.schemaId = schemaId;
    }
    
    public boolean isMultimedia() {
        return isMultimedia;
    }

    public void setMultimedia(boolean isMultimedia) {
        this.isMultimedia = isMultimedia;
    }


}
