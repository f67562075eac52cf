/*
 * Converts binary metadata between XML and BinaryMeta objects. readFromFile parses a file into a
 * DOM, then an instance reads the root's id attribute and type child into a new BinaryMeta tagged
 * with the caller's publication id. getBinaryDocument goes the other way: it makes an empty
 * document and a binary-meta root, and addBinaryElements attaches that root and writes the id
 * attribute and the type element. Only id and type are written, which are the two values the
 * reader takes back. The publication id is never stored in the file and must always come from the
 * caller when reading.
 */
package com.telmerex.storage.filesystem.item;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.util.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XMLBinaryMetaReaderWriter
{
    private static final Logger LOG = LoggerFactory.getLogger(XMLBinaryMetaReaderWriter.class);

    /**
     * A SAXException from malformed XML reaches the caller unchanged. Parser configuration and I/O
     * failures are wrapped in a StorageException that names the file's absolute path.
     */
    public static BinaryMeta readFromFile(File file, int publicationId)
            throws StorageException, SAXException
    {
        try
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Keep external entities and DTDs out of the parsed metadata
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document;
            // The try-with-resources closes the stream even when parse throws, before the outer
            // catches run.
            try (InputStream fis = new FileInputStream(file))
            {
                document = documentBuilder.parse(fis);
            }
            Element element = document.getDocumentElement();

            XMLBinaryMetaReaderWriter binaryReader;
            LOG.debug("Reading binary-meta");
            // An instance is needed here because readBinaryElements and createItem are instance
            // methods.
            binaryReader = new XMLBinaryMetaReaderWriter();
            return binaryReader.readBinaryElements(element, publicationId);
        }
        catch (ParserConfigurationException e)
        {
            throw new StorageException("Parser configuration error reading from " + file.getAbsolutePath(), e);
        }
        catch (IOException e)
        {
            throw new StorageException("IO error reading from " + file.getAbsolutePath(), e);
        }
    }

    private BinaryMeta createItem()
    {
        return new BinaryMeta();
    }

    private BinaryMeta readBinaryElements(Element root, int publicationId)
            throws StorageException
    {
        LOG.debug("XMLBinaryMetaReaderWriter.readBinaryElements() starting");

        BinaryMeta binaryMeta = createItem();

        // Only NumberFormatException is handled here: an id such as "abc" or "" is logged and
        // becomes item id 0, and the rest of the element is still read.
        int itemId;
        try
        {
            itemId = Integer.parseInt(root.getAttributeNode("id").getValue());
        }
        catch (NumberFormatException e)
        {
            LOG.error("Unable to read binaryMeta id", e);
            itemId = 0;
        }

        binaryMeta.setPublicationId(publicationId);
        binaryMeta.setItemId(itemId);

        binaryMeta.setBinaryType(XMLUtils.getValue(root, "type"));
        return binaryMeta;
    }

    private static void addBinaryElements(BinaryMeta binaryMeta, Document document, Element root)
            throws StorageException
    {
        // This makes root the document element. A DOM document accepts only one, so the document
        // must still be empty, which the fresh document from getBinaryDocument is.
        document.appendChild(root);
        // The id is written as a decimal string, for example item id 42 becomes "42", which
        // Integer.parseInt in readBinaryElements reads back.
        root.setAttribute("id", "" + binaryMeta.getItemId());

        Element binaryType = document.createElement("type");
        binaryType.appendChild(document.createTextNode(binaryMeta.getBinaryType()));
        root.appendChild(binaryType);

    }

    private static Element getRootElement(Document document)
    {
        return document.createElement("binary-meta");
    }

    /**
     * Each call builds a new in-memory document. The checked exception is only raised when no
     * DocumentBuilder can be created.
     */
    public static Document getBinaryDocument(BinaryMeta binaryMeta) throws StorageException
    {
        try
        {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            addBinaryElements(binaryMeta, document, getRootElement(document));
            return document;
        }
        catch (ParserConfigurationException e)
        {
            throw new StorageException("Unable to load an XML parser for binary metadata persistence", e);
        }
    }
}
