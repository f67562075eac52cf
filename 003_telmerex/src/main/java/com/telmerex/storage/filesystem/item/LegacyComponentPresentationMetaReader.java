package com.telmerex.storage.filesystem.item;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.namespace.NamespaceLoader;
import com.telmerex.util.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This object reads in legacy "component presentation meta" file which is an older version of template meta.
 */
public class LegacyComponentPresentationMetaReader extends XMLItemReaderWriter
{
	@Override
	public void addItemElements(ItemMeta item, Document document, Element root)
	{
		// Do nothing----
	}

	@Override
	public ItemMeta readItemElements(Element root, int publicationId, boolean loadMetadata) throws StorageException
	{
		// The cast holds because createItem in this class always returns a TemplateMeta.
		TemplateMeta tm = (TemplateMeta) createItem();
		// Only the first component-template element is read, and the root must contain one.
		Element el = XMLUtils.getFirstElement(root, "component-template");
		// The id and priority attributes must hold integer text, or parseInt throws
		// NumberFormatException and the read fails.
		int id = Integer.parseInt(el.getAttribute("id"));
		int priority = Integer.parseInt(el.getAttribute("priority"));
		String outputFormat = el.getAttribute("output-format");

		tm.setItemId(id);
		tm.setNamespaceId(NamespaceLoader.getInstance().getNamespaceId());
		tm.setPublicationId(publicationId);
		tm.setPriority(priority);
		tm.setOutputFormat(outputFormat);
		return tm;
	}

	@Override
	public ItemMeta createItem()
	{
		return new TemplateMeta();
	}

	@Override
	public Element getRootElement(Document document)
	{
		// This is never used to write a new component presentation
		// meta - just to read legacy file structures
		return document.createElement("component-presentation-meta");
	}

	@Override
	public String getLocation()
	{
		// Legacy files are located with template items, since they are read into TemplateMeta.
		return ItemTypeSelector.TEMPLATE.getItemLocation();
	}
}
