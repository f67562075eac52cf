/*
 * Turns a page's link info XML file into one LinkInfo per component element. Each link carries the
 * page id and url taken from the root, plus the component's own id, template id, template priority
 * and position. A missing file yields an empty list. Parse, I/O and number errors are wrapped in a
 * StorageException that names the file.
 */
package com.telmerex.storage.filesystem.linkinfo;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.LinkInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the links of a page from its link info file: a page element with its id and url, holding a component
 * element for each component presentation on it (id, component-template-id, template-priority, position).
 */
public class XMLPageLinkInfoReader {

    public static List<LinkInfo> readFromFile(File file, int publicationId) throws StorageException {
        List<LinkInfo> links = new ArrayList<LinkInfo>();
        if (!file.isFile()) {
            return links;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Stops the parser from loading an external DTD that the file may declare. The feature
            // name is one the Apache parser understands.
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Element root = dbf.newDocumentBuilder().parse(file).getDocumentElement();
            // A missing or non-numeric attribute makes parseInt throw NumberFormatException, which
            // the catch below wraps.
            int pageId = Integer.parseInt(root.getAttribute("id"));
            NodeList components = root.getElementsByTagName("component");
            for (int i = 0; i < components.getLength(); i++) {
                Element component = (Element) components.item(i);
                LinkInfo link = new LinkInfo();
                link.setPublicationId(publicationId);
                link.setPageId(pageId);
                // The url is read from the root for each component, so every link of the page gets
                // the same url.
                link.setUrl(root.getAttribute("url"));
                link.setComponentId(Integer.parseInt(component.getAttribute("id")));
                link.setTemplateId(Integer.parseInt(component.getAttribute("component-template-id")));
                link.setTemplatePriority(Integer.parseInt(component.getAttribute("template-priority")));
                link.setComponentPosition(Integer.parseInt(component.getAttribute("position")));
                links.add(link);
            }
            return links;
        } catch (ParserConfigurationException | SAXException | IOException | NumberFormatException e) {
            throw new StorageException("Unable to read page link info " + file, e);
        }
    }
}
