package com.telmerex.util.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads values from DOM elements and escapes text for XML.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * @return the first child element with the tag name, or null
     */
    public static Element getFirstElement(Element parent, String tagName) {
        if (parent == null) {
            return null;
        }
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && tagName.equals(((Element) child).getTagName())) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * @return the text of the first child element with the tag name, or null
     */
    public static String getValue(Element parent, String tagName) {
        Element element = getFirstElement(parent, tagName);
        return element == null ? null : element.getTextContent();
    }

    /**
     * @return the attribute of the first child element with the tag name, or the empty string when there is none
     */
    public static String getAttributeValue(Element parent, String tagName, String attributeName) {
        Element element = getFirstElement(parent, tagName);
        return element == null ? "" : element.getAttribute(attributeName);
    }

    /**
     * @return the value as text with the XML special characters escaped
     */
    public static String escape(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Parses XML content, which may hold several elements side by side.
     *
     * @return the nodes of the content
     */
    public static List<Object> convertContentToDocument(byte[] content) throws ParserConfigurationException, SAXException, IOException {
        String xml = "<content>" + removeBOMForUTF8(new String(content, StandardCharsets.UTF_8)).replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") + "</content>";
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        List<Object> nodes = new ArrayList<>();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            nodes.add(child);
        }
        return nodes;
    }

    /**
     * @return the text without the byte order mark that may lead UTF-8 content
     */
    public static String removeBOMForUTF8(String content) {
        return content != null && content.startsWith("\uFEFF") ? content.substring(1) : content;
    }

    /**
     * @return the text with only its letters and digits
     */
    public static String removeNonAlphaNumericChars(String text) {
        return text.replaceAll("[^\\p{L}\\p{N}]", "");
    }
}
