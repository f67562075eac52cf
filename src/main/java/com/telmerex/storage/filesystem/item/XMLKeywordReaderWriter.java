/*
 * Maps keyword metadata to and from an XML element. On write, the superclass adds the base item
 * fields and then a keywordname child with the keyword name is appended. On read, the superclass
 * builds the item and the name is copied back from that child. The root element is keyword-meta,
 * new items are blank KeywordMeta instances, and the location comes from the keyword item type.
 */
package com.telmerex.storage.filesystem.item;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.KeywordMeta;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.util.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLKeywordReaderWriter extends XMLItemReaderWriter {
    @Override
	public void addItemElements(ItemMeta item, Document document, Element rootElement) throws StorageException {
        super.addItemElements(item, document, rootElement);

        // Only KeywordMeta items are accepted here; any other ItemMeta makes this cast throw
        // ClassCastException.
        KeywordMeta keywordMeta = (KeywordMeta)item;

        Element keywordNameElement = document.createElement("keywordname");
        keywordNameElement.appendChild(document.createTextNode(keywordMeta.getKeywordName()));
        rootElement.appendChild(keywordNameElement);
    }
    @Override
	public ItemMeta readItemElements(Element rootElement, int publicationId, boolean idsOnly) throws StorageException {
        KeywordMeta keywordMeta = (KeywordMeta)super.readItemElements(rootElement, publicationId, idsOnly);

        keywordMeta.setKeywordName(XMLUtils.getValue(rootElement, "keywordname"));

        return keywordMeta;
    }


    @Override
    public ItemMeta createItem() {
        return new KeywordMeta();
    }

    @Override
    public Element getRootElement(Document document) {
        return document.createElement("keyword-meta");
    }

    @Override
    public String getLocation() {
        return ItemTypeSelector.KEYWORD.getItemLocation();
    }
}
