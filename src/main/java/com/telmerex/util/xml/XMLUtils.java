package com.telmerex.util.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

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
}
