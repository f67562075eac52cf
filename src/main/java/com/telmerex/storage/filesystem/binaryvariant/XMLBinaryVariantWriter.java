/*
 * Builds the XML form that XMLBinaryVariantReader reads back: a "binary-meta" root whose "id"
 * attribute holds the record's TCDURI string, plus a "structuregroupId" attribute and "path",
 * "description", "url-path" and "type" children. getAsDocument creates a fresh DOM document and
 * lets getAsElementFrom fill it. Because the root is attached as the document element, each
 * document can take only one element from getAsElementFrom.
 */
package com.telmerex.storage.filesystem.binaryvariant;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.util.TCDURI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLBinaryVariantWriter {
    /**
     * Attaches the built root to d as its document element and also returns it.
     */
    public static Element getAsElementFrom(BinaryVariant binary, Document d) {
        Element root;
        Element child;
        root = d.createElement("binary-meta");

        TCDURI tcduri =
                new TCDURI(binary.getBinaryVariantId().getPublicationId(), 481036337168L,
                        binary.getBinaryVariantId().getBinaryId(), binary.getBinaryVariantId().getVariantId());

        // The id string is built with the same constant and key fields the DAO uses, so the reader
        // recovers the same publication, binary and variant ids.
        root.setAttribute("id", tcduri.toString());
        root.setAttribute("structuregroupId", binary.getStructureGroupId());

        child = d.createElement("path");
        child.appendChild(d.createTextNode(binary.getPath()));
        root.appendChild(child);

        child = d.createElement("description");

        String descriptionString = binary.getDescription();
        // A null description is written as an empty text node.
        child.appendChild(d.createTextNode(descriptionString != null ? descriptionString : ""));
        root.appendChild(child);

        child = d.createElement("url-path");
        child.appendChild(d.createTextNode(binary.getUrl()));
        root.appendChild(child);

        child = d.createElement("type");
        child.appendChild(d.createTextNode(binary.getBinaryType()));
        root.appendChild(child);

        // A DOM document accepts only one document element, so a second call on the same document
        // fails here.
        d.appendChild(root);
        return root;
    }

    /**
     * Used by FSBinaryVariantDAO.store, which hands the returned document to the base persist
     * method.
     */
    public static Document getAsDocument(BinaryVariant binary) throws StorageException {


        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document d = db.newDocument();
            // The returned element is not needed because getAsElementFrom has already appended it
            // to d.
            getAsElementFrom(binary, d);
            return d;

        } catch (ParserConfigurationException e) {
            throw new StorageException(e.getMessage(), e);
        }
    }
}
