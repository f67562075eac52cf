/*
 * Maps template metadata to and from a template-meta XML element, on top of the base item fields
 * handled by the superclass. Writing adds one component-template child whose attributes carry the
 * item id, priority and output format. Reading finds the first such child and takes back only the
 * priority and output format; its id attribute is not read. New items are blank TemplateMeta
 * instances stored under the template item type's location.
 */
package com.telmerex.storage.filesystem.item;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.util.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLTemplateMetaReaderWriter extends XMLItemReaderWriter {

    @Override
	public ItemMeta readItemElements(Element rootElement, int publicationId, boolean idsOnly) throws StorageException {
        TemplateMeta templateMeta = (TemplateMeta)super.readItemElements(rootElement, publicationId, idsOnly);

        Element componentTemplateElement = XMLUtils.getFirstElement(rootElement, "component-template");

        // Priority must be a decimal int; an empty or non-numeric attribute makes parseInt throw
        // NumberFormatException.
        int templatePriority = Integer.parseInt(componentTemplateElement.getAttribute("priority"));
        String outputFormat = componentTemplateElement.getAttribute("output-format");

        templateMeta.setPriority(templatePriority);
        templateMeta.setOutputFormat(outputFormat);

        return templateMeta;
    }

    @Override
	public void addItemElements(ItemMeta item, Document document, Element rootElement) throws StorageException {
        super.addItemElements(item, document, rootElement);
        TemplateMeta templateMeta = (TemplateMeta) item;


        Element componentTemplateElement = document.createElement("component-template");
        componentTemplateElement.setAttribute("id", "" + templateMeta.getItemId());
        componentTemplateElement.setAttribute("priority", "" + templateMeta.getPriority());
        // String concatenation turns a null output format into the text null, which the reader
        // then returns as that string.
        componentTemplateElement.setAttribute("output-format", ""+ templateMeta.getOutputFormat());
        rootElement.appendChild(componentTemplateElement);
    }

    @Override
    public ItemMeta createItem() {
        return new TemplateMeta();
    }


    @Override
	public Element getRootElement(Document document) {
        return document.createElement("template-meta");
    }

    @Override
	public String getLocation() {
        return ItemTypeSelector.TEMPLATE.getItemLocation();
	}
}
