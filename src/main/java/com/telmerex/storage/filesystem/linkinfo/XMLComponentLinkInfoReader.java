/*
 * Parses an XML component link file into LinkInfo objects. readFromFile builds a DOM parser with
 * external entities and external DTD loading turned off and parses the file. It hands the document
 * root to read, which turns each page element under the root into one link for the root's
 * component id. A file that cannot be opened or read gives an empty list, while parser setup
 * errors and XML syntax errors become StorageException.
 */
package com.telmerex.storage.filesystem.linkinfo;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.LinkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLComponentLinkInfoReader {
    /**
     * The root's id attribute is the component id shared by every link, and getElementsByTagName
     * matches page elements at any depth below the root, in document order. Each page element
     * needs numeric id, component-template-id, template-priority and position attributes. A
     * missing attribute comes back as an empty string, and parseInt then throws
     * NumberFormatException.
     */
    public static List<LinkInfo> read(Element root, int publicationId) {

        int componentId = Integer.parseInt(root.getAttribute("id"));
        NodeList nl = root.getElementsByTagName("page");
        List<LinkInfo> cli = new ArrayList<LinkInfo>();
        for (int i = 0; i < nl.getLength(); i++) {
            LinkInfo componentLink = new LinkInfo();
            componentLink.setComponentId(componentId);
            componentLink.setPublicationId(publicationId);

            Element element = (Element) nl.item(i);
            int templateId = Integer.parseInt(element.getAttribute("component-template-id"));
            int pageId = Integer.parseInt(element.getAttribute("id"));
            int templatePriority = Integer.parseInt(element.getAttribute("template-priority"));
            int position = Integer.parseInt(element.getAttribute("position"));
            String pageURL = element.getAttribute("url");

            componentLink.setTemplateId(templateId);
            componentLink.setPageId(pageId);
            componentLink.setTemplatePriority(templatePriority);
            componentLink.setUrl(pageURL);
            componentLink.setComponentPosition(position);

            cli.add(componentLink);
        }
        return cli;
    }

    /**
     * read the given file and parse its contents to a List of LinkInfo objects.
     *
     * @param fileName name of the file to parse
     * @param publicationId
     * @return list of LinkInfo objects
     */
    public static List<LinkInfo> readFromFile(String fileName, int publicationId) throws com.telmerex.broker.StorageException {
        return readFromFile(new File(fileName), publicationId);
    }

    public static List<LinkInfo> readFromFile(File file, int publicationId) throws com.telmerex.broker.StorageException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = null;

            try(InputStream fis = new FileInputStream(file);) {
                // An IOException thrown during parsing is also caught by the inner handler, so a
                // read error partway through returns an empty list. A SAXException from malformed
                // content goes to the outer catch instead.
                document = db.parse(fis);
            } catch (IOException io) {
                // Unreadable or missing file: treat as no links

                return new ArrayList<LinkInfo>();
            }

            Element root = document.getDocumentElement();

            return read(root,publicationId);

        } catch (ParserConfigurationException | SAXException e) {

            throw new com.telmerex.broker.StorageException(e.getMessage(), e);
        }
    }
}
