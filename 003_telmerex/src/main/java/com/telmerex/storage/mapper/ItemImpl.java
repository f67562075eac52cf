package com.telmerex.storage.mapper;

import com.telmerex.meta.Category;
import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.Item;
import com.telmerex.storage.ItemMeta;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

import java.util.Date;

/**
 * Class representing a item mapped from the metadata store.
 */
public abstract class ItemImpl implements Item, ObjectSizeProvider {
	/**
	 * The int fields default to 0 and the references to null when the no-argument constructor is
	 * used.
	 */
	private int namespaceId, id, type, publicationId, owningPublicationId,
			majorVersion, minorVersion;
	private String title;
	private Date modificationDate, initialPublicationDate,
			lastPublicationDate, creationDate;
	private Category[] categories;
	private String author;
	private CustomMeta customMeta;

	/**
	 * Default constructor
	 */
	protected ItemImpl() {
	}

	/**
	 * Constructor using metadata
	 * 
	 * @param item
	 *            the item metadata to construct from
	 */
	protected ItemImpl(ItemMeta item) {
		namespaceId = item.getNamespaceId();
		id = item.getItemId();
		type = item.getItemType();
		publicationId = item.getPublicationId();
		title = item.getTitle();
		// The author is taken from the metadata's trustee.
		author = item.getTrustee();
		// A null owning publication or version becomes 0, so 0 here cannot be told apart from a
		// missing value.
		owningPublicationId = item.getOwningPublication() != null ? item
				.getOwningPublication().intValue() : 0;
		majorVersion = item.getMajorVersion() != null ? item.getMajorVersion()
				.intValue() : 0;
		minorVersion = item.getMinorVersion() != null ? item.getMinorVersion()
				.intValue() : 0;
		modificationDate = item.getModificationDate();
		initialPublicationDate = item.getInitialPublishDate();
		lastPublicationDate = item.getLastPublishDate();
		creationDate = item.getCreationDate();
		// Categories are not set here. They stay null until setCategories is called, and
		// getObjectSize then skips them.
		customMeta = MapperFactory.mapCustomMeta(item.getCustomMetaValues());
	}

	/**
	 * Gets the object size of this item in bytes
	 * 
	 * @see com.telmerex.util.ObjectSizeProvider#getObjectSize()
	 * @return Returns the metadata object size in bytes
	 */
	public int getObjectSize() {
		// Estimate: a fixed 168 bytes plus title and author. Categories add a 16-byte array header
		// plus 4 per reference plus each category's own size. For example, two categories add 16 +
		// 8 = 24 plus their sizes.
		int size = 168
				+ ObjectSize.sizeofString(title)
				+ ObjectSize.sizeofString(author);
		// A null array adds nothing, while an empty array still adds 16. A null element would
		// throw when its size is read.
		if (categories != null) {
			size += 16 + (categories.length * 4);
			for (Category category : categories) {
				size += category.getObjectSize();
			}
		}
		// Custom metadata counts only when present.
		if (customMeta != null) {
			size += customMeta.getObjectSize();
		}

		return size;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * The item type is fixed at construction from ItemMeta.getItemType; there is no setter.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Set the id of the item
	 * 
	 * @param id
	 *            new id
	 */
	public void setId(int id) {
		this.id = id;

	}

	/**
	 * Get the title of the item
	 * 
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set the title of the item
	 * 
	 * @param title
	 *            the new title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Get the minor version
	 * 
	 * @return the minorVersion
	 */
	public int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * Set the minor version
	 * 
	 * @param minorVersion
	 *            the new version for the item
	 */
	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	/**
	 * Get the major version
	 * 
	 * @return the major version
	 */
	public int getMajorVersion() {

		return majorVersion;
	}

	/**
	 * Set the major version
	 * 
	 * @param majorVersion
	 *            new version for the item
	 */
	public void setMajorVersion(int majorVersion) {

		this.majorVersion = majorVersion;
	}

	/**
	 * Get the modification date
	 * 
	 * @return the modification date of the item
	 */
	public Date getModificationDate() {

		return modificationDate;
	}

	/**
	 * Set the modification date of the item
	 * 
	 * @param modificationDate
	 *            the new date for modification of the item
	 */
	public void setModificationDate(Date modificationDate) {

		this.modificationDate = modificationDate;
	}

	/**
	 * Get the initial publication date of the item
	 * 
	 * @return initialPublicationDate the initial publication date (publication
	 *         date of the first published version) of the item
	 */
	public Date getInitialPublicationDate() {

		return initialPublicationDate;
	}

	/**
	 * Set the initial publication date of the item
	 * 
	 * @param initialPublicationDate
	 *            the initial publication date (publication date of the first
	 *            published version)of the item
	 */
	public void setInitialPublicationDate(Date initialPublicationDate) {

		this.initialPublicationDate = initialPublicationDate;
	}

	/**
	 * Get the last publication date of the item
	 * 
	 * @return the last publication date
	 */
	public Date getLastPublicationDate() {

		return lastPublicationDate;
	}

	/**
	 * Set the last publication date of the item
	 * 
	 * @param lastPublicationDate
	 *            the publication date of the last published version of the item
	 */
	public void setLastPublicationDate(Date lastPublicationDate) {

		this.lastPublicationDate = lastPublicationDate;
	}

	/**
	 * Get the creation date of the item
	 * 
	 * @return the creationDate the creation date of the item
	 */
	public Date getCreationDate() {

		return creationDate;
	}

	/**
	 * Set the creation date of the item
	 * 
	 * @param creationDate
	 *            the creation date of the item
	 */
	public void setCreationDate(Date creationDate) {

		this.creationDate = creationDate;
	}

	public int getNamespaceId() {
		return namespaceId;
	}

	/**
	 * Set the namespace id
	 * 
	 * @param namespaceId
	 *            the namespace id
	 */
	public void setNamespaceId(int namespaceId) {

		this.namespaceId = namespaceId;
	}

	/**
	 * Get the publication id
	 * 
	 * @return the publication identification
	 */
	public int getPublicationId() {

		return publicationId;
	}

	/**
	 * Set the publication id
	 * 
	 * @param publicationId
	 *            the new identification of the publication the item is to
	 *            belong to
	 */
	public void setPublicationId(int publicationId) {

		this.publicationId = publicationId;
	}

	/**
	 * Get the owning publication id
	 * 
	 * @return the owning publication id
	 */
	public int getOwningPublicationId() {

		return owningPublicationId;
	}

	/**
	 * Set the owning publication id
	 * 
	 * @param owningPublicationId
	 *            the owning publication id
	 */
	public void setOwningPublicationId(int owningPublicationId) {

		this.owningPublicationId = owningPublicationId;
	}

	/**
	 * Get the categories of the item
	 * 
	 * @return the categories
	 */
	public Category[] getCategories() {

		// Returns the stored array itself, so changes made by a caller change this item's
		// categories.
		return categories;
	}

	/**
	 * Set the categories of the item
	 * 
	 * @param categories
	 *            the new categories for the item
	 */
	public void setCategories(Category[] categories) {

		this.categories = categories;
	}

	/**
	 * Set the author of the item
	 * 
	 * @param author
	 *            the author of the item
	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Get the author of the item
	 * 
	 * @return the author of the item
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * Get the custom metadata(metadata from Custom Metadata schemas) linked to
	 * this item
	 * 
	 * @return the meta object containing all custom metadata
	 */
	public CustomMeta getCustomMeta() {
		return customMeta;
	}

	/**
	 * Set the custom metadata object for this item.
	 * 
	 * @param customMeta
	 *            Object containing all custom metadata for this item
	 */
	public void setCustomMeta(CustomMeta customMeta) {
		this.customMeta = customMeta;
	}

}
