/*
 * Holds a component's schema id, author, custom meta and multimedia flag on top of the common item
 * fields inherited from ItemImpl, and estimates its own memory footprint. The getters and setters
 * do no validation, so every field stays null, 0 or false until it is set.
 */
package com.telmerex.broker.components.meta;

import com.telmerex.broker.meta.ItemImpl;
import com.telmerex.meta.ComponentMeta;
import com.telmerex.meta.CustomMeta;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

public class ComponentMetaImpl extends ItemImpl implements ComponentMeta, ObjectSizeProvider
{
    private int schemaId;
    private String author;
    private CustomMeta customMeta;
    private boolean isMultimedia;

    /**
    * @see com.telmerex.util.ObjectSizeProvider#getObjectSize()
    */
    public int getObjectSize()
    {
        // Starts from ItemImpl's estimate and adds a fixed 12, then the author string size plus 1,
        // then the custom meta's own estimate when one is set. For example, a base of 100 and an
        // author sized 10 give 123 before custom meta is counted.
        int size = super.getObjectSize();
        size += 12;

        size += ObjectSize.sizeofString(author) + 1;
        if (customMeta != null)
            size += customMeta.getObjectSize();

        return size;
    }

    /**
     * @return Returns the schemaId.
     */
    public int getSchemaId()
    {
        return schemaId;
    }

    /**
     * @param schemaId The schemaId to set.
     */
    public void setSchemaId(int schemaId)
    {
        this.schemaId = schemaId;
    }

    /**
     * @return Returns the customMeta.
     */
    public CustomMeta getCustomMeta()
    {
        return customMeta;
    }

    /**
     * @param customMeta The customMeta to set.
     */
    public void setCustomMeta(CustomMeta customMeta)
    {
        this.customMeta = customMeta;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public String getAuthor()
    {
        return this.author;
    }

    public boolean isMultimedia()
    {
        return isMultimedia;
    }

    public void setMultimedia(boolean isMultimedia)
    {
        this.isMultimedia = isMultimedia;
    }
}
