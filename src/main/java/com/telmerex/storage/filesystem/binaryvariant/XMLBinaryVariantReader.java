/*
 * Parses one binary variant metadata XML file into a BinaryVariant. readFromFile builds a DOM
 * parser that refuses doctype declarations and does not expand entity references, parses the file
 * and hands the document element to read. read turns the root's "id" attribute, parsed as a
 * TCDURI, into the primary key and copies the child elements into the record's fields.
 * Parser-configuration and IO failures become StorageException, while SAXException from parsing
 * reaches the caller unchanged.
 */
package com.telmerex.storage.filesystem.binaryvariant;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.BinaryVariantPK;
import com.telmerex.util.TCDURI;
import com.telmerex.util.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XMLBinaryVariantReader {

    /**
     * Maps the layout XMLBinaryVariantWriter produces: attributes "id" and "structuregroupId",
     * children "path", "description", "url-path" and "type".
     */
    public static BinaryVariant read(Element root) throws StorageException {
        try {
            String path = XMLUtils.getValue(root, "path");
            // An id that cannot be parsed as a TCDURI makes the whole read return null instead of
            // failing.
            TCDURI uri = new TCDURI(root.getAttribute("id"));
            String description = XMLUtils.getValue(root, "description");
            String urlPath = XMLUtils.getValue(root, "url-path");
            String structuredGroup = root.getAttribute("structuregroupId");
            String type = XMLUtils.getValue(root, "type");
            // The component flag is never read from the XML; every record is built as
            // non-component.
            boolean isComponent = false;

            BinaryVariant binary = new BinaryVariant();
            BinaryVariantPK pk = new BinaryVariantPK();

            // The item id is cast to int to fit the primary key type.
            pk.setBinaryId((int) uri.getItemId());
            pk.setPublicationId(uri.getPublicationId());
            pk.setVariantId(uri.getVariantId());
            binary.setBinaryVariantId(pk);

            binary.setComponent(isComponent);
            binary.setDescription(description);
            binary.setPath(path);
            binary.setUrl(urlPath);
            binary.setStructureGroupId(structuredGroup);
            binary.setBinaryType(type);

            return binary;
        } catch (DOMException e) {
            throw new StorageException("DOM error reading binary meta data from element", e);
        } catch (ParseException e) {
            // A null result lets callers treat a record with a malformed id as not found.
            return null;
        }
    }

    /**
     * Convenience overload that wraps the path in a File.
     */
    public static BinaryVariant readFromFile(String file) throws StorageException, SAXException {
        return readFromFile(new File(file));
    }

    public static BinaryVariant readFromFile(File file) throws StorageException, SAXException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // meta files never carry a DTD; refusing one blocks external entities
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Together with the doctype refusal, this keeps entity references in the file from
            // being replaced during parsing.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = null;
            // try-with-resources closes the stream whether or not parsing succeeds.
            try (InputStream fis = new FileInputStream(file)) {
                document = db.parse(fis);
            }
            Element element = document.getDocumentElement();
            // Parse errors throw SAXException before this point, so read only sees a document that
            // parsed.
            return read(element);
        } catch (ParserConfigurationException e) {
            throw new StorageException("Parser configuration error reading from " + file.getAbsolutePath(), e);
        } catch (IOException e) {
            throw new StorageException("IO error reading from " + file.getAbsolutePath(), e);
        }
    }
}
