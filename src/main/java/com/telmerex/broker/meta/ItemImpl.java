/*
 * Holds the common descriptive metadata of an item as plain mutable fields: ids, version numbers,
 * title, four dates, categories and a type code. It also estimates its own memory footprint as an
 * ObjectSizeProvider. Setters assign the given reference directly and getters return it unchanged,
 * with no checks or copies, so callers share the Date objects and the Category array they pass in.
 * getObjectSize is the only logic here: a fixed base, plus the title's size, plus array overhead
 * and each category's own size when categories are present.
 */
package com.telmerex.broker.meta;

import com.telmerex.meta.Category;
import com.telmerex.meta.Item;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

import java.util.Date;

/**
 * Base implementation for non-persistent item metadata.
 */
public abstract class ItemImpl implements Item, ObjectSizeProvider
{
    private int id;
    private int publicationId;
    private int owningPublicationId;
    private int majorVersion;
    private int minorVersion;
    private String title;
    private Date modificationDate;
    private Date initialPublicationDate;
    private Date lastPublicationDate;
    private Date creationDate;
    /**
     * setCategories stores the caller's array and getCategories hands back that same array, so
     * changes made through either side show up in the other and in the next getObjectSize result.
     */
    private Category[] categories;
    private int type;

    /**
     * Returns the size of this object
     * Used by the Meta Cache Size provider
     *
     * @return Object size in bytes
     */

    public int getObjectSize()
    {
        // fixed estimate for the object and its non-string fields
        int size = 36+96;

        // The title is the only string counted, and its size comes from ObjectSize.
        size += ObjectSize.sizeofString(title);

        // Null categories add nothing beyond the base. An empty array still adds the 16-byte
        // overhead.
        if (categories != null)
        {
            //Buffer size for array + memory alignment
            size += 16+(categories.length*4);

            // Each element's getObjectSize is called directly, so every entry in the array must be
            // non-null.
            for (int i = 0; i < categories.length; i++)
            {
                size += categories[i].getObjectSize();
            }
        }
        // With two categories the estimate is 132 + title size + 16 + 2*4, plus the two category
        // sizes, which is 156 + title size + category sizes.
        return size;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getMinorVersion()
    {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion)
    {
        this.minorVersion = minorVersion;
    }

    public int getMajorVersion()
    {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion)
    {
        this.majorVersion = majorVersion;
    }

    public Date getModificationDate()
    {
        return modificationDate;
    }

    public void setModificationDate(Date modificationDate)
    {
        this.modificationDate = modificationDate;
    }

    public Date getInitialPublicationDate()
    {
        return initialPublicationDate;
    }

    public void setInitialPublicationDate(Date initialPublicationDate)
    {
        this.initialPublicationDate = initialPublicationDate;
    }

    public Date getLastPublicationDate()
    {
        return lastPublicationDate;
    }

    public void setLastPublicationDate(Date lastPublicationDate)
    {
        this.lastPublicationDate = lastPublicationDate;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }

    public int getPublicationId()
    {
        return publicationId;
    }

    public void setPublicationId(int publicationId)
    {
        this.publicationId = publicationId;
    }

    public int getOwningPublicationId()
    {
        return owningPublicationId;
    }

    public void setOwningPublicationId(int owningPublicationId)
    {
        this.owningPublicationId = owningPublicationId;
    }

    public Category[] getCategories()
    {
        return categories;
    }

    public void setCategories(Category[] categories)
    {
        this.categories = categories;
    }
}
