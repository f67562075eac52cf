/*
 * Reads older component presentation metadata from the template folder into TemplateMeta. It only
 * reads, because addItemElements adds nothing.
 */
package com.telmerex.storage.filesystem.item;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.util.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LegacyComponentPresentationMetaReader extends XMLItemReaderWriter {
	@Override
	public void addItemElements(final ItemMeta item, final Document document, final Element root) {
		// no op
	}

	/**
	 * Copies the first component-template element's id, priority and output-format into a new
	 * TemplateMeta for the given publication. A missing or non-numeric id or priority makes
	 * parseInt throw NumberFormatException, and loadMetadata is not used.
	 */
	@Override
	public ItemMeta readItemElements(final Element root, final int publicationId, 
			boolean loadMetadata) throws StorageException {		
		final TemplateMeta templateMeta = (TemplateMeta) createItem();
		
		Element componentTemplate = XMLUtils.getFirstElement(root, "component-template");
		int templateId = Integer.parseInt(componentTemplate.getAttribute("id"));
		int templatePriority = Integer.parseInt(componentTemplate.getAttribute("priority"));
		String outputFormat = componentTemplate.getAttribute("output-format");
		
		templateMeta.setItemId(templateId);
		templateMeta.setPublicationId(publicationId);
		templateMeta.setPriority(templatePriority);
		templateMeta.setOutputFormat(outputFormat);
		
		return templateMeta;
	}

	@Override
	public ItemMeta createItem() {
		return new TemplateMeta();
	}

	@Override
	public Element getRootElement(Document document) {
		return document.createElement("component-presentation-meta");
	}

	@Override
	public String getLocation() {
		return ItemTypeSelector.TEMPLATE.getItemLocation();
	}
}
