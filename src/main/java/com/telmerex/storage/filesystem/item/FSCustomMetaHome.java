/*
 * Stores and reads an item's custom metadata as an XML file at custommeta/<itemType>/<itemId>.xml
 * in the publication's storage. store builds a custom-meta document with one field element per
 * name, holding its values as text, and hands it to the inherited persist. findByPrimaryKey
 * resolves the same path through the inherited merge and parses the file back into one value per
 * value element, stamping the publication, item and type ids on each. remove deletes that path.
 * The two public static helpers do the XML conversion in both directions.
 */
package com.telmerex.storage.filesystem.item;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.querying.MetadataType;
import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.NameValuePair;
import com.telmerex.storage.CustomMetaValue;
import com.telmerex.storage.filesystem.FSBaseDAO;
import com.telmerex.storage.filesystem.FSEntityManager;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Keeps the custom metadata of an item in a file of its own in the filesystem storage: a custom-meta element with
 * a field element (name, type) for each name, holding a value element for each of its values.
 */
public class FSCustomMetaHome extends FSBaseDAO {

    private static final String FOLDER_NAME = "custommeta";

    public FSCustomMetaHome(String storageId, String storageName, File storageLocation, FSEntityManager entityManager) {
        super(storageId, storageName, storageLocation, entityManager);
    }

    public FSCustomMetaHome(String storageId, String storageName, File storageLocation) {
        super(storageId, storageName, storageLocation);
    }

    public List<CustomMetaValue> findByPrimaryKey(int publicationId, int itemId, int itemType) throws StorageException {
        String relativePath = getRelativePath(itemId, itemType);
        // The base DAO's merge decides which file stands for this relative path. Its result is
        // what gets checked and parsed below.
        File file = merge(new File(getStorageLocation(publicationId), relativePath), relativePath);
        if (!file.isFile()) {
            // A missing file is not an error: the item has no custom metadata, so an empty list
            // comes back.
            return new ArrayList<CustomMetaValue>();
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            List<CustomMetaValue> values = readMetaHiearchy(root.getTagName(), root);
            for (CustomMetaValue value : values) {
                // The file holds only names, types and values, so the ids come from the arguments.
                value.setPublicationId(publicationId);
                value.setItemId(itemId);
                value.setItemType(itemType);
            }
            return values;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Parse and I/O failures are wrapped with the file path. A bad type name, date or
            // float instead escapes as an unchecked exception from the reader.
            throw new StorageException("Unable to read custom metadata from " + file, e);
        }
    }

    public void store(int publicationId, int itemId, int itemType, CustomMeta customMeta) throws StorageException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement("custom-meta");
            document.appendChild(root);
            buildMetaHierarchy(customMeta, root, document);
            // persist, from the base DAO, writes the document at this relative path in the
            // publication's storage.
            persist(document, publicationId, getRelativePath(itemId, itemType));
        } catch (ParserConfigurationException e) {
            throw new StorageException("Unable to write custom metadata", e);
        }
    }

    public void remove(int publicationId, int itemId, int itemType) throws StorageException {
        remove(publicationId, getRelativePath(itemId, itemType));
    }

    private static String getRelativePath(int itemId, int itemType) {
        // For example, item 123 of type 16 gives custommeta/16/123.xml, using the platform's
        // separator.
        return FOLDER_NAME + File.separator + itemType + File.separator + itemId + ".xml";
    }

    /**
     * Reads the values of the field elements under the element.
     */
    public static List<CustomMetaValue> readMetaHiearchy(String elementName, Element element) {
        List<CustomMetaValue> values = new ArrayList<CustomMetaValue>();
        // getElementsByTagName searches all descendants in document order, not only direct
        // children.
        NodeList fields = element.getElementsByTagName("field");
        for (int i = 0; i < fields.getLength(); i++) {
            Element field = (Element) fields.item(i);
            // The type attribute must be the exact name of a MetadataType constant, as
            // buildMetaHierarchy writes it. Anything else throws IllegalArgumentException.
            MetadataType type = MetadataType.valueOf(field.getAttribute("type"));
            NodeList fieldValues = field.getElementsByTagName("value");
            for (int j = 0; j < fieldValues.getLength(); j++) {
                // Each value element becomes its own CustomMetaValue under the field's name. A
                // field with no value elements adds nothing.
                String text = fieldValues.item(j).getTextContent();
                CustomMetaValue value;
                if (type == MetadataType.DATE) {
                    // Reads the ISO-8601 instant text that buildMetaHierarchy writes with
                    // Instant.toString.
                    value = new CustomMetaValue(Date.from(Instant.parse(text)));
                } else if (type == MetadataType.FLOAT) {
                    value = new CustomMetaValue(Float.valueOf(text));
                } else {
                    // Every type other than date and float keeps the raw text as a string value.
                    value = new CustomMetaValue(text);
                }
                value.setKeyName(field.getAttribute("name"));
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Writes a field element under the element for each name of the custom metadata.
     */
    public static void buildMetaHierarchy(CustomMeta customMeta, Element element, Document document) {
        // Walks the map's values, so the order of field elements follows the map's iteration
        // order.
        for (NameValuePair nameValue : customMeta.getNameValues().values()) {
            Element field = document.createElement("field");
            field.setAttribute("name", nameValue.getName());
            field.setAttribute("type", nameValue.getMetadataType().name());
            for (Object value : nameValue.getMultipleValues()) {
                Element valueElement = document.createElement("value");
                // Dates are written as UTC ISO-8601 instants so that Instant.parse can read them
                // back. Other values go through String.valueOf, which turns a null value into the
                // text null.
                valueElement.setTextContent(value instanceof Date ? ((Date) value).toInstant().toString() : String.valueOf(value));
                field.appendChild(valueElement);
            }
            element.appendChild(field);
        }
    }
}
