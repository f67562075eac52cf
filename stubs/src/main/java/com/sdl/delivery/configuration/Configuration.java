/* Stand-in for the SDL delivery configuration library: an XML configuration node read with XPath. */
package com.sdl.delivery.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A configuration backed by a DOM element. Child configurations are found with XPath; values are
 * attributes of the element or the text of its child elements.
 */
public class Configuration {

    private final Element element;

    public Configuration(Element element) {
        if (element == null) {
            throw new IllegalArgumentException("A configuration needs an element");
        }
        this.element = element;
    }

    public Configuration getConfiguration(ConfigurationPath path) throws ConfigurationException {
        return getConfiguration(path.getPath());
    }

    /**
     * Returns the first element matched by the given XPath. A path starting with "/" is evaluated
     * from the root of the document: first relative to the root element (so "/ConfigRepository"
     * finds a child of the root element), then as a plain absolute XPath.
     *
     * @throws ConfigurationException if the path is invalid or matches no element
     */
    public Configuration getConfiguration(String path) throws ConfigurationException {
        if (path == null || path.isEmpty()) {
            throw new ConfigurationException("Empty configuration path");
        }
        Node match;
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            if (path.startsWith("/")) {
                Element root = element.getOwnerDocument().getDocumentElement();
                match = path.length() > 1 ? (Node) xpath.evaluate(path.substring(1), root, XPathConstants.NODE) : null;
                if (match == null) {
                    match = (Node) xpath.evaluate(path, element.getOwnerDocument(), XPathConstants.NODE);
                }
            } else {
                match = (Node) xpath.evaluate(path, element, XPathConstants.NODE);
            }
        } catch (XPathExpressionException e) {
            throw new ConfigurationException("Invalid configuration path '" + path + "'", e);
        }
        if (!(match instanceof Element)) {
            throw new ConfigurationException("No configuration found at '" + path + "'");
        }
        return new Configuration((Element) match);
    }

    /**
     * @return the configurations of all child elements, in document order
     */
    public List<Configuration> getConfigurations() {
        List<Configuration> children = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                children.add(new Configuration((Element) nodes.item(i)));
            }
        }
        return children;
    }

    /**
     * @return the attribute of that name, else the text of the first child element of that name, else null
     */
    public Value getValue(String name) {
        if (element.hasAttribute(name)) {
            return new Value(element.getAttribute(name));
        }
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return new Value(node.getTextContent().trim());
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Configuration[" + element.getNodeName() + "]";
    }
}
