/*
 * Maps page metadata to and from a page-meta XML element, adding page fields on top of the base
 * item fields that the superclass reads and writes. Writing appends three children: a path child
 * with the file name, a url-path child with the URL, and an empty template element whose id
 * attribute holds the template id. Reading takes the same three values back from those places. New
 * items are blank PageMeta instances, and the location comes from the page item type.
 */
package com.telmerex.storage.filesystem.item;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.util.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLPageMetaReaderWriter extends XMLItemReaderWriter {



    @Override
	public ItemMeta readItemElements(Element rootElement, int publicationId, boolean idsOnly) throws StorageException {
           PageMeta pageMeta = (PageMeta)super.readItemElements(rootElement, publicationId, idsOnly);

           pageMeta.setFileName(XMLUtils.getValue(rootElement, "path"));
           pageMeta.setUrl(XMLUtils.getValue(rootElement, "url-path"));

           // The id attribute is parsed as a decimal int, so a template written as id="42" is read
           // back as 42. A non-numeric value makes parseInt throw NumberFormatException.
           int templateId = Integer.parseInt(XMLUtils.getAttributeValue(rootElement, "template", "id"));

           pageMeta.setTemplateId(templateId);

           return pageMeta;
       }

    @Override
	public void addItemElements(ItemMeta item, Document document, Element rootElement) throws StorageException {
           super.addItemElements(item, document, rootElement);

           PageMeta pageMeta = (PageMeta)item;

           Element pathNode = document.createElement("path");
           pathNode.appendChild(document.createTextNode(pageMeta.getFileName()));
           rootElement.appendChild(pathNode);

           Element urlPathNode = document.createElement("url-path");
           urlPathNode.appendChild(document.createTextNode(pageMeta.getUrl()));
           rootElement.appendChild(urlPathNode);

           Element e = document.createElement("template");
           e.setAttribute("id", ""+ pageMeta.getTemplateId());
           rootElement.appendChild(e);
       }

    @Override
	public Element getRootElement(Document document) {
           return document.createElement("page-meta");
       }

    @Override
	public String getLocation() {
           return ItemTypeSelector.PAGE.getItemLocation();
	}
    @Override
    public ItemMeta createItem() {
           return new PageMeta();
    }
}
