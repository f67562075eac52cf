/*
 * Component variant of the item reader/writer. It reuses the base class for the common fields and
 * adds a schema id and a multimedia flag. The base class builds the object through createItem,
 * which here returns a ComponentMeta. The component-meta root is the same name readFromFile
 * matches when it picks this class.
 */
package com.telmerex.storage.filesystem.item;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.util.StringUtils;
import com.telmerex.util.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLComponentMetaReaderWriter extends XMLItemReaderWriter
{
    @Override
    public ItemMeta readItemElements(Element root, int publicationId, boolean loadMetadata)
            throws StorageException
    {
        // The cast holds because the base method obtains its object from the createItem override
        // below.
        ComponentMeta componentMeta = (ComponentMeta) super.readItemElements(root, publicationId, loadMetadata);

        // A schema id such as "12" becomes 12. A missing or empty value sets 0 rather than leaving
        // the id null.
        String schemaString = XMLUtils.getAttributeValue(root, "schema", "id");
        if (StringUtils.isNotEmpty(schemaString))
        {
            int schemaId = Integer.parseInt(schemaString);
            componentMeta.setSchemaId(schemaId);
        }
        else
        {
            componentMeta.setSchemaId(0);
        }

        String isMultimediaString = XMLUtils.getValue(root, "isMultimedia");
        boolean isMultimedia;
        // Boolean.parseBoolean is true only for "true" in any case. Other text and an absent
        // element both give false.
        if (StringUtils.isNotEmpty(isMultimediaString))
        {
            isMultimedia = Boolean.parseBoolean(isMultimediaString);
        }
        else
        {
            isMultimedia = false;
        }
        componentMeta.setMultimedia(isMultimedia);

        return componentMeta;
    }

    @Override
    public void addItemElements(ItemMeta item, Document document, Element root) throws StorageException
    {
        super.addItemElements(item, document, root);

        ComponentMeta componentMeta = (ComponentMeta)item;

        // The schema element is written only for a non-null id, and reading a file without it
        // gives 0.
        if(componentMeta.getSchemaId() != null)
        {
            Element schema = document.createElement("schema");
            schema.setAttribute("id", componentMeta.getSchemaId().toString());
            root.appendChild(schema);
        }

        Element isMultimedia = document.createElement("isMultimedia");
        // The flag is written as "true" or "false", which parseBoolean reads back unchanged.
        isMultimedia.appendChild(document.createTextNode("" + componentMeta.isMultimedia()));
        root.appendChild(isMultimedia);
    }

    @Override
    public String getLocation()
    {
        return ItemTypeSelector.COMPONENT.getItemLocation();
    }

    @Override
    public Element getRootElement(Document document)
    {
        return document.createElement("component-meta");
    }

    @Override
    public ItemMeta createItem()
    {
        return new ComponentMeta();
    }
}
