/*
 * Parses an XML configuration file into a Configuration tree. open looks the name up as a class
 * path resource first and as a file system path second; readConfiguration parses the stream
 * namespace-aware, validates it only when a schema of the given name is found on the class path,
 * and toConfiguration copies the DOM into Configuration nodes recursively. Every read, parse or
 * validation failure becomes a ConfigurationException that names the file.
 */
package com.telmerex.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a configuration tree from an XML file, looked up on the class path first and then in the file system.
 */
public class XMLConfigurationReader {

    private static final Logger LOG = LoggerFactory.getLogger(XMLConfigurationReader.class);

    public Configuration readConfiguration(String fileName) throws ConfigurationException {
        return readConfiguration(fileName, null);
    }

    /**
     * Reads the configuration and validates it against the schema, when the schema is on the class path.
     */
    public Configuration readConfiguration(String fileName, String schemaName) throws ConfigurationException {
        // Try-with-resources closes the stream from either source, also when parsing or validation
        // throws.
        try (InputStream input = open(fileName)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With namespace awareness, getLocalName returns the element name without its prefix;
            // without it, getLocalName is null and toConfiguration falls back to the tag name.
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(input);
            // A schema name that is not found on the class path skips validation just as a null
            // name does.
            URL schema = schemaName == null ? null : getClass().getClassLoader().getResource(schemaName);
            if (schema != null) {
                // A document that breaks the schema makes validate throw a SAXException, which the
                // catch below wraps.
                SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema)
                        .newValidator().validate(new DOMSource(document));
            }
            return toConfiguration(document.getDocumentElement());
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new ConfigurationException("Unable to read configuration " + fileName, e);
        }
    }

    private InputStream open(String fileName) throws IOException, ConfigurationException {
        // A class path resource wins over a file of the same name in the file system.
        InputStream input = getClass().getClassLoader().getResourceAsStream(fileName);
        if (input != null) {
            return input;
        }
        File file = new File(fileName);
        // isFile is false both for a missing path and for a directory.
        if (!file.isFile()) {
            throw new ConfigurationException("Configuration file " + fileName + " not found on the class path or in the file system");
        }
        LOG.debug("Reading configuration from file {}", file.getAbsolutePath());
        return new FileInputStream(file);
    }

    private static Configuration toConfiguration(Element element) {
        // For an element written as x:Storage the name is Storage; the prefix is dropped.
        Configuration configuration = new Configuration(element.getLocalName() != null ? element.getLocalName() : element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            // Attribute names are copied with their prefix, as getNodeName gives them.
            configuration.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
        }
        StringBuilder content = new StringBuilder();
        // Only direct text and CDATA children are joined, in order, so a<b/>c gives the content
        // ac; comments and processing instructions are skipped, and text inside child elements
        // stays with those children.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                configuration.addConfiguration(toConfiguration((Element) child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                content.append(child.getNodeValue());
            }
        }
        configuration.setContent(content.toString());
        return configuration;
    }
}
