/*
 * Base class for the mapped item metadata types, holding the ids, version numbers, title, author,
 * dates, categories and custom metadata that every item shares. A subclass either passes a
 * storage-layer ItemMeta to the protected constructor, which copies and converts its fields, or
 * uses the no-argument constructor and fills fields through the setters. getObjectSize gives a
 * size estimate that subclasses extend by calling super and adding their own fields.
 */
package com.telmerex.storage.mapper;

import com.telmerex.meta.Category;
import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.Item;
import com.telmerex.storage.ItemMeta;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

import java.util.Date;

public abstract class ItemImpl implements Item, ObjectSizeProvider {

    private int id;
    /**
     * Only the ItemMeta constructor sets this, and there is no setter, so an item built with the
     * no-argument constructor keeps type 0.
     */
    private int type;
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
     * Neither constructor fills this; it stays null until setCategories is called, and while it is
     * null getObjectSize adds nothing for it.
     */
    private Category[] categories;
    private String author;

    private CustomMeta customMeta;

    protected ItemImpl(ItemMeta itemMeta) {
        this.id = itemMeta.getItemId();
        this.type = itemMeta.getItemType();
        this.publicationId = itemMeta.getPublicationId();
        this.title = itemMeta.getTitle();
        // The author field takes the ItemMeta trustee value.
        this.author = itemMeta.getTrustee();
        // The owning publication and the versions arrive as wrapper values that may be null; null
        // becomes 0 here so unboxing cannot fail.
        this.owningPublicationId = itemMeta.getOwningPublication() != null ? itemMeta.getOwningPublication() : 0;
        this.majorVersion = itemMeta.getMajorVersion() != null ? itemMeta.getMajorVersion() : 0;
        this.minorVersion = itemMeta.getMinorVersion() != null ? itemMeta.getMinorVersion() : 0;
        this.modificationDate = itemMeta.getModificationDate();
        this.initialPublicationDate = itemMeta.getInitialPublishDate();
        this.lastPublicationDate = itemMeta.getLastPublishDate();
        this.creationDate = itemMeta.getCreationDate();
        // The raw custom meta values are converted by MapperFactory.mapCustomMeta, and whatever
        // that mapper returns is stored.
        this.customMeta = MapperFactory.mapCustomMeta(itemMeta.getCustomMetaValues());
    }

    /**
     * Leaves every field at its default of 0 or null, for subclasses that fill the item through
     * setters.
     */
    protected ItemImpl() {}

    public int getObjectSize() {
        // Starts from a fixed 148 plus the title and author string sizes. It then adds array
        // overhead and each element's size for the categories, and the custom meta size, each only
        // when that value is not null.
        int size = 148 + ObjectSize.sizeofString(title) + ObjectSize.sizeofString(author);
        if (categories != null) {
            size += 16+categories.length*4; // array length + array type
            for(Category category : categories)
                size += category.getObjectSize();
        }
        if(customMeta!=null) {
            size += customMeta.getObjectSize();
        }
        return size;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    public Date getInitialPublicationDate() {
        return initialPublicationDate;
    }

    public void setInitialPublicationDate(Date initialPublicationDate) {
        this.initialPublicationDate = initialPublicationDate;
    }

    public Date getLastPublicationDate() {
        return lastPublicationDate;
    }

    public void setLastPublicationDate(Date lastPublicationDate) {
        this.lastPublicationDate = lastPublicationDate;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    public int getOwningPublicationId() {
        return owningPublicationId;
    }

    public void setOwningPublicationId(int owningPublicationId) {
        this.owningPublicationId = owningPublicationId;
    }

    public Category[] getCategories() {
        return categories;
    }

    public void setCategories(Category[] categories) {
        this.categories = categories;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

	public CustomMeta getCustomMeta() {
		return customMeta;
	}
	
	public void setCustomMeta( CustomMeta customMeta ) {
		this.customMeta = customMeta;
	}
}
