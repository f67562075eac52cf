/*
 * Extends the component metadata holder with the custom metadata as a DOM document, its schema
 * document and a type map. When no CustomMeta has been set directly, getCustomMeta builds one from
 * the document on first request and caches it.
 */
package com.telmerex.broker.components.meta;

import com.telmerex.broker.meta.custom.DOMToCustomMetaConvertor;
import com.telmerex.meta.ComponentMeta;
import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.FullItemMeta;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class FullComponentMetaImpl
	extends ComponentMetaImpl
	implements ComponentMeta, FullItemMeta, ObjectSizeProvider
{
	private static Logger log = LoggerFactory.getLogger(FullComponentMetaImpl.class);

	private Document document;
	private Document schema;
	private HashMap typeMap;


	/**
	 * An error while sizing the DOM is logged at debug level, and the estimate then leaves out the
	 * document's share.
	 */
	public int getObjectSize() {
		int size = super.getObjectSize();
		size += 12;
		if (document != null) {
			try {
				size += ObjectSize.sizeof(document);
			}
			catch (RuntimeException ex) {
				log.debug("RuntimeException while determining size", ex);
			}
		}
		return size;
	}

	public Document getCustomMetaAsDocument()
	{
		return document;
	}

	public void setCustomMetaDocument(Document newValue)
	{
		document = newValue;
	}

	public Document getCustomMetaSchema()
	{
		return schema;
	}

	public void setSchema(Document newValue)
	{
		schema = newValue;
	}

	public HashMap getCustomMetaTypeMap()
	{
		return typeMap;
	}

	public void setTypeMap(HashMap newValue)
	{
		typeMap = newValue;
	}

	/**
	 * A directly set or cached value wins. Otherwise the DOM is converted once and stored through
	 * the parent setter, so later document changes are not picked up. With no document, returns
	 * null.
	 */
	public CustomMeta getCustomMeta() {
		CustomMeta customMeta = super.getCustomMeta();
		if (customMeta != null) {
			return customMeta;
		}

		// lazily build the custom meta from the DOM and cache it
		if (document != null)
		{
			customMeta = DOMToCustomMetaConvertor.getCustomMeta(document, typeMap);
			super.setCustomMeta(customMeta);
		}
		return customMeta;
	}

	public void setInternalCustomMeta(CustomMeta meta) {
		// do nothing
	}
}
