/*
 * Plain metadata holder for a component that adds schema id, author, custom metadata and a
 * multimedia flag to the item fields inherited from ItemImpl. It also reports an approximate
 * memory size.
 */
package com.telmerex.broker.components.meta;

import com.telmerex.broker.meta.ItemImpl;
import com.telmerex.meta.ComponentMeta;
import com.telmerex.meta.CustomMeta;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

public class ComponentMetaImpl
	extends ItemImpl
	implements ComponentMeta, ObjectSizeProvider
{
	private int schemaId;
	private String author;
	private CustomMeta customMeta;
	private boolean isMultimedia;


	/**
	 * Adds a fixed 12 and one byte for the boolean to the parent's estimate, plus the author
	 * string's size and, when present, the custom metadata's own estimate.
	 */
	public int getObjectSize() {
		int size = super.getObjectSize();
		size += 12;
		size += ObjectSize.sizeofString(author);
		size += 1;  // boolean
		if (customMeta != null)
			size += customMeta.getObjectSize();
		return size;
	}
	
	public int getSchemaId()
	{
		return schemaId;
	}

	public void setSchemaId(int newValue)
	{
		schemaId = newValue;
	}

	public CustomMeta getCustomMeta()
	{
		return customMeta;
	}

	public void setCustomMeta(CustomMeta newValue)
	{
		customMeta = newValue;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return author;
	}
	
	public boolean isMultimedia() {
		return isMultimedia;
	}

	public void setMultimedia(boolean isMultimedia) {
		this.isMultimedia = isMultimedia;
	}

}
