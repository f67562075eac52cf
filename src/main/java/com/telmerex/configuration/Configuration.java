/*
 * Holds one parsed XML element as a mutable tree node and offers typed reads of its attributes,
 * with or without defaults. Required reads throw a ConfigurationException that names the attribute
 * and the element. Reads with a default never throw for a missing attribute. Children keep their
 * insertion order, which lookups by name and toString follow.
 */
package com.telmerex.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a configuration tree, read from an XML element: its name, its attributes, its text content
 * and its child configurations.
 */
public class Configuration {

    private final String name;

    /**
     * Insertion-ordered so that toString writes attributes in the order they were set.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    private final List<Configuration> children = new ArrayList<>();

    /**
     * Starts empty rather than null, so callers and toString need no null check.
     */
    private String content = "";

    public Configuration(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean hasAttribute(String attributeName) {
        return attributes.containsKey(attributeName);
    }

    /**
     * @throws ConfigurationException if the attribute is not set
     */
    public String getAttribute(String attributeName) throws ConfigurationException {
        // A missing attribute and one set to null both end here as an exception, although
        // hasAttribute returns true for the one set to null.
        String value = attributes.get(attributeName);
        if (value == null) {
            throw new ConfigurationException("Attribute '" + attributeName + "' is missing in element '" + name + "'");
        }
        return value;
    }

    public String getAttribute(String attributeName, String defaultValue) {
        // The default is used only when the attribute is absent; an attribute explicitly set to
        // null returns null.
        return attributes.getOrDefault(attributeName, defaultValue);
    }

    public int getAttributeAsInt(String attributeName) throws ConfigurationException {
        try {
            // Surrounding blanks are trimmed, so " 42 " gives 42. A value such as "4x", or one
            // beyond int range, becomes a ConfigurationException with the parse error as its
            // cause.
            return Integer.parseInt(getAttribute(attributeName).trim());
        } catch (NumberFormatException e) {
            throw new ConfigurationException("Attribute '" + attributeName + "' of element '" + name + "' is not a number", e);
        }
    }

    public int getAttributeAsInt(String attributeName, int defaultValue) throws ConfigurationException {
        // The default covers only an absent attribute; a present but unparsable value still
        // throws.
        return hasAttribute(attributeName) ? getAttributeAsInt(attributeName) : defaultValue;
    }

    public long getAttributeAsLong(String attributeName) throws ConfigurationException {
        try {
            return Long.parseLong(getAttribute(attributeName).trim());
        } catch (NumberFormatException e) {
            throw new ConfigurationException("Attribute '" + attributeName + "' of element '" + name + "' is not a number", e);
        }
    }

    /**
     * Returns the attribute as a boolean ("true" in any case), or the default when it is not set.
     */
    public boolean getBooleanValue(String attributeName, boolean defaultValue) {
        // parseBoolean returns true only for "true" in any letter case, so values such as "yes" or
        // "1" give false rather than the default.
        return hasAttribute(attributeName) ? Boolean.parseBoolean(attributes.get(attributeName).trim()) : defaultValue;
    }

    /**
     * Returns the Value of the child Param element whose Name is the parameter name, or the default value.
     */
    public String getParameterValue(String parameterName, String defaultValue) {
        // Only the first Param with a matching Name counts: if it lacks a Value the default is
        // returned, and later Params with the same Name are never read.
        for (Configuration parameter : getChildrenByName("Param")) {
            if (parameterName.equals(parameter.getAttribute("Name", null))) {
                return parameter.getAttribute("Value", defaultValue);
            }
        }
        return defaultValue;
    }

    public void setAttribute(String attributeName, String value) {
        // Replaces any earlier value of the same name while keeping that attribute's original
        // position in the order.
        attributes.put(attributeName, value);
    }

    /**
     * Returns the first child with the given name, or null.
     */
    public Configuration getChild(String childName) {
        for (Configuration child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    public boolean hasChild(String childName) {
        return getChild(childName) != null;
    }

    public List<Configuration> getChildren() {
        // Returns the live list, so adding to it changes this node.
        return children;
    }

    public List<Configuration> getChildrenByName(String childName) {
        List<Configuration> result = new ArrayList<>();
        for (Configuration child : children) {
            if (child.name.equals(childName)) {
                result.add(child);
            }
        }
        return result;
    }

    public void addConfiguration(Configuration child) {
        children.add(child);
    }

    @Override
    public String toString() {
        // Writes the node back as XML, with content before children and each child through its own
        // toString. For example, name Root, attribute Path=/data and content x give <Root
        // Path="/data">x</Root>.
        StringBuilder xml = new StringBuilder("<").append(name);
        attributes.forEach((key, value) -> xml.append(' ').append(key).append("=\"").append(value).append('"'));
        xml.append('>').append(content);
        children.forEach(xml::append);
        return xml.append("</").append(name).append('>').toString();
    }
}
