package com.telmerex.broker.meta.custom;

import com.telmerex.broker.querying.MetadataType;
import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.NameValuePair;
import com.telmerex.util.xml.DOMWriter;

import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Convert/transform between DOM and CustomMeta
 */
public class DOMToCustomMetaConvertor {

    private static final Logger LOG = LoggerFactory.getLogger(DOMToCustomMetaConvertor.class);
    private static final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

    static {
        // Namespace awareness is set once in the static block, before any builder is made. The
        // builders created in getStrippedCustomMeta pick it up.
        dbFactory.setNamespaceAware(Boolean.TRUE);
    }

    /**
     * XML used to be in format Group.Name some converters only supply the name to make sure that if one of the naming convensions e.g. Group.Name are
     * used then the pre-fix is added.
     */
    private static final char PREFIX_SEPARATOR = '.';

    /**
     * Static method to a convert a DOM Document in to a CustomMeta object
     *
     * @param document   dom document
     * @param schemaTypes schema types
     * @return CustomMeta
     */
    public static CustomMeta getCustomMeta(Document document, Map schemaTypes) {
        CustomMeta customMeta;

        // check document to establish type
        // XML will be delivered as a single custom meta fields array
        Element rootElement = document.getDocumentElement();
        customMeta = processElement(rootElement, schemaTypes);

        return customMeta;
    }

    /**
     * Static method to a convert a DOM Element in to a CustomMeta object
     *
     * @param element current element
     * @param schemaTypes schema types
     * @return CustomMeta
     */
    public static CustomMeta getCustomMeta(Element element, Map<String, String> schemaTypes) {
        CustomMeta customMeta;
        customMeta = processElement(element, schemaTypes);
        return customMeta;
    }

    /**
     * Process a single DOM element into a custom meta
     *
     * @param element the element to process
     * @param schemaXDPairs a map of XML elements names (without name spaces) and XSD data types
     * @return the custom meta built from the element
     */
    private static CustomMeta processElement(Element element, Map<String, String> schemaXDPairs) {
        // Nested children are keyed by node name. A later sibling with the same name replaces the
        // earlier one, and their document order is not kept.
        Map<String, CustomMeta> children = new Hashtable<String, CustomMeta>();
        List<NameValuePair> nameValuePairsList = new ArrayList<NameValuePair>();
        Element childElement;
        Node currentNode;
        // a node list that we can modify e.g. remove from
        ArrayList nodes;

        // process children of element
        // children being either custom meta fields or elements forming the
        // named root of a child custom meta field
        NodeList list = element.getChildNodes();
        if(list != null && list.getLength() > 0) {
            // Only element children are collected. Text, comments and whitespace between fields
            // are ignored at this level.
            nodes = new ArrayList();
            for(int listCounter = 0; listCounter < list.getLength(); listCounter++) {
                Node toAddNode = list.item(listCounter);
                if(toAddNode instanceof Element) {
                    nodes.add(toAddNode);
                }
            }


			/* firstly, find any child elements with subelements */
            ArrayList leaves = new ArrayList();
            Iterator nodeIterator = nodes.iterator();
            while(nodeIterator.hasNext()) {
                childElement = (Element) nodeIterator.next();
                // skip XHTML fields
                if(!"tcmi:XHTML".equals(childElement.getAttribute("type"))) {
                    NodeList childNodes = childElement.getChildNodes();
                    // look for child elements of childElement
                    for(int i = 0; i < childNodes.getLength(); i++) {
                        currentNode = childNodes.item(i);
                        if(currentNode instanceof Element) {
                            // parent node found, process node
                            CustomMeta childFound = processElement(childElement, schemaXDPairs);
                            // add to list of children located
                            children.put(childElement.getNodeName(), childFound);

                            // mark this element for removal
                            leaves.add(childElement);
                            break;
                        }
                    }
                }
            }

            // remove leaves from list of nodes so that remaining are
            // name-value pairs
            nodes.removeAll(leaves);

			/* process other elements, only name-value pairs remain now */
            nodeIterator = nodes.iterator();
            NameValuePair nameValuePair;
            while(nodeIterator.hasNext()) {
                childElement = (Element) nodeIterator.next();
                nameValuePair = getNameValuePair(childElement, schemaXDPairs);
                nameValuePairsList.add(nameValuePair);
            }
        }

        return new CustomMeta(element.getNodeName(), aggregateNameValuePairs(nameValuePairsList), children);
    }

    /**
     * Aggregates values into multi-value fields.
     */
    public static Map<String, NameValuePair> aggregateNameValuePairs(List<NameValuePair> nameValuePairsList) {
        // LinkedHashMap keeps the first-seen order of field names. The first pair also fixes the
        // name and the data type.
        final Map<String, NameValuePair> distinctNameValuePairs = new LinkedHashMap<String, NameValuePair>();

        for(NameValuePair nvp : nameValuePairsList) {
            if(!distinctNameValuePairs.containsKey(nvp.getName())) {
                distinctNameValuePairs.put(nvp.getName(), nvp);
            } else {
                // Only the first value of each repeat is appended. For example, <a>1</a><a>2</a>
                // gives one pair "a" with values 1.0 and 2.0. The type comes from the first pair
                // even if a later repeat fell back to STRING.
                distinctNameValuePairs.get(nvp.getName()).addValue(nvp.getFirstValue());
            }
        }

        return distinctNameValuePairs;
    }

    /**
     * Convert a single DOM element into a typed name-value pair
     *
     * @param childElement the element to convert
     * @param schemaXDPairs a map of XML elements names (without name spaces) and XSD data types
     * @return the name-value pair for the element
     */
    private static NameValuePair getNameValuePair(Element childElement, Map<String, String> schemaXDPairs) {
        NameValuePair nameValuePair;
        MetadataType dataType;
        String name, stringValue;
        Object value = null;

        // determine value type
        String type = childElement.getAttribute("type");
        boolean bIsXhtmlField = "tcmi:XHTML".equals(type);

        name = childElement.getNodeName();

        // check if the field is Text or XHTML
        if(bIsXhtmlField) {
            // special handling for XHTML: re-serialize XHTML
            // content
            value = serializeElement(childElement);
            dataType = MetadataType.STRING;
        } else {
            // get text value of element (remove possible CDATA
            // elements)
            stringValue = getElementTextNodesAsStringValue(childElement);

            //build the correct data typed values based off of the schema type map
            dataType = getType(schemaXDPairs, childElement);

            switch(dataType) {
                case FLOAT:
                    try {
                        // Integer schema types also end up as Float, so "10" becomes 10.0f.
                        // Surrounding whitespace is accepted. An empty or non-numeric value falls
                        // back to STRING.
                        value = new Float(stringValue);
                    } catch(NumberFormatException e) {
                        // Exception handling below, set the raw value
                        value = stringValue;
                        dataType = MetadataType.STRING;
                    }
                    break;

                case DATE:
                    //try to parse the date fro a string input
                    if(stringValue.indexOf(",") == -1) {
                        try {
                            // A new formatter is made on each call because SimpleDateFormat is not
                            // thread-safe. The pattern has no zone, so the default time zone
                            // applies. Text after the seconds, such as fractions or a zone suffix,
                            // is ignored by parse.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            value = dateFormat.parse(stringValue);
                        } catch(ParseException e) {
                        }
                    }
                    // value is still null here only when parsing was skipped or failed.
                    if(value == null) {
                        // failed to parse, just set as a string
                        value = stringValue;
                        dataType = MetadataType.STRING;
                    }
                    break;

                default:
                    // includes MetadataType.STRING (which also acts as
                    // default - if type attribute not set, or an exception occurs)
                    value = stringValue;
            }
        }

        nameValuePair = new NameValuePair(name, dataType, value);

        return nameValuePair;
    }

    private static String getElementTextNodesAsStringValue(Element element) {
        NodeList childNodes = element.getChildNodes();
        StringBuffer stringValue = new StringBuffer();
        Node node;
        for(int i = 0; i < childNodes.getLength(); i++) {
            node = childNodes.item(i);
            // Only direct text and CDATA children are joined, in order and untrimmed. Text inside
            // nested elements is left out.
            if(node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                stringValue.append(node.getNodeValue());
            }
        }
        return stringValue.toString();
    }

    /**
     * @param element the element to start serialization from
     * @return An XML serialization of the element.
     */
    private static String serializeElement(Element element) {
        StringWriter stringWriter = new StringWriter();
        DOMWriter writer = new DOMWriter();
        writer.setOutput(stringWriter);
        writer.setCanonical(Boolean.FALSE);
        NodeList childNodes = element.getChildNodes();
        for(int i = 0; i < childNodes.getLength(); i++) {
            // Only the children are written, so the field's own start and end tags are not part of
            // the value.
            writer.write(childNodes.item(i));
        }

        return stringWriter.toString();
    }

    /**
     * Get the Meta Type by key in the XD pairs for the metadata type rules
     *
     * @param schemaXDPairs a map of XML elements names (without name spaces) and XSD data types
     * @param childElement the element whose type is determined
     * @return the corresponding metadata type.
     */
    public static MetadataType getType(final Map<String, String> schemaXDPairs, Element childElement) {
        // get local name, falling back to the node name
        String name = childElement.getLocalName();
        // Elements created by a non-namespace-aware builder have no local name.
        if(name == null) {
            name = childElement.getNodeName();
        }
        // get type given the XSD type
        String type = childElement.getAttribute("type");

        // An explicit type attribute on the element wins over the schema map. The schema lookup is
        // only a fallback.
        if(type == null || type.length() == 0) {
            if(schemaXDPairs == null) {
                return MetadataType.STRING;
            }
            type = (String) schemaXDPairs.get(name);
            if(type == null || type.length() == 0) {
                // if not found, try to find given just the element name and
                // no parent prefixes
                if(name != null && name.indexOf(PREFIX_SEPARATOR) > 0) {
                    // The part after the last separator is used, so "Group.Name" is looked up as
                    // "Name". A name with only a leading separator is not split.
                    String localName = name.substring(name.lastIndexOf(PREFIX_SEPARATOR) + 1, name.length());
                    type = (String) schemaXDPairs.get(localName);
                }
            }
        }

        // map XSD type to metadata type
        if("integer".equals(type) || "short".equals(type) || "decimal".equals(type) || "float".equals(type)) {
            // all Numeric schema types to map on Dimension a.k.a. Float
            return MetadataType.FLOAT;
        } else if("dateTime".equals(type)) {
            return MetadataType.DATE;
        } else {
            return MetadataType.STRING;
        }
    }

    /**
     * Add the XSD type as a "type" attribute to an element and its descendants
     *
     * @param element     element to add the type infomation to
     * @param schemaTypes a map of XML elements names (without name spaces) and XSD data types
     */
    public static void addTypeInfo(Element element, Map<String, String> schemaTypes) {
        if(schemaTypes == null) {
            return;
        }

        // get elements name
        String name = element.getNodeName();

        // get type given the XSD type
        String type = (String) schemaTypes.get(name);

        // set type on element
        if(type != null && type.length() > 0) {
            // An existing type attribute is replaced only when the map gives a non-empty type for
            // this name.
            element.setAttribute("type", type);
        }

        // process children
        NodeList childNodes = element.getChildNodes();
        if(childNodes != null) {
            for(int i = 0; i < childNodes.getLength(); i++) {
                Node childNode = childNodes.item(i);
                if(childNode instanceof Element) {
                    Element childElement = (Element) childNode;
                    addTypeInfo(childElement, schemaTypes);
                }
            }
        }
    }

    /**
     * Get a stripped down version of custom meta<br/>
     * <br/>
     * Elements, attributes and text are copied without namespaces under a custom-meta root<br/>
     *
     * @param metadataNode the node to copy from, may be null
     * @param isLocalName have namespaces been dropped, keep attributes but strip namespace
     * @return Document stripped version of custom meta DOM, or null if it could not be built<br/>
     */
    public static Document getStrippedCustomMeta(Node metadataNode, boolean isLocalName) {
        final String CUSTOM_META_TAG = "custom-meta";

        try {
            DocumentBuilder db;
            db = dbFactory.newDocumentBuilder();
            Document doc = db.newDocument();
            // The root is always named custom-meta, whatever the source node is called. The
            // source's own attributes and children are copied onto it.
            Element rootMetaNode = doc.createElement(CUSTOM_META_TAG);
            doc.appendChild(rootMetaNode);
            if(metadataNode != null) {
                addAttributes(rootMetaNode, metadataNode, isLocalName);
                addChildren(rootMetaNode, metadataNode, isLocalName);
            }
            return doc;
        } catch(Exception e) {
            LOG.error("Unable to strip custom-meta", e);
            return null;
        }
    }

    /**
     * Copy child elements and text nodes to an element recursively
     *
     * @param toElement the element to copy to
     * @param fromElement the node to copy from
     * @param isLocalName have namespaces been dropped, keep attributes but strip namespace
     */
    private static void addChildren(Element toElement, Node fromElement, boolean isLocalName) {
        NodeList children = fromElement.getChildNodes();

        if(children != null) {
            int size = children.getLength();
            Element child;
            Text childTextNode;
            Node original;
            Document owner = toElement.getOwnerDocument();

            for(int i = 0; i < size; i++) {
                original = children.item(i);
                if(original instanceof Element) {
                    // The qualified name is copied as plain text, so a prefix stays in the name
                    // but no namespace URI is attached.
                    child = owner.createElement(original.getNodeName());
                    toElement.appendChild(child);
                    Element originalElement = (Element) original;
                    addAttributes(child, originalElement, isLocalName);
                    addChildren(child, originalElement, isLocalName);
                } else if(original instanceof Text) {
                    childTextNode = owner.createTextNode(original.getNodeValue());
                    toElement.appendChild(childTextNode);
                }
            }
        }
    }

    /**
     * Add attributes to an element from another element
     *
     * @param toElement the element to copy to
     * @param fromElement the node to copy from
     * @param isLocalName have namespaces been dropped, keep attributes but strip namespace
     */
    private static void addAttributes(Element toElement, Node fromElement, boolean isLocalName) {
        NamedNodeMap attributes = fromElement.getAttributes();

        if(attributes != null) {
            int attributeSize = attributes.getLength();
            Node attribute;
            String attributeName = null;
            for(int j = 0; j < attributeSize; j++) {
                attribute = attributes.item(j);
                if(isLocalName) {
                    // The local name can be null for attributes from a non-namespace-aware parse.
                    // Such attributes are skipped below.
                    attributeName = attribute.getLocalName();
                } else {
                    attributeName = attribute.getNodeName();
                    int splitPosition = attributeName.indexOf(":");
                    // "xlink:href" becomes "href". Attributes that share a local name overwrite
                    // each other, and the last one wins.
                    attributeName = (splitPosition > 0) ? attributeName.substring(splitPosition + 1) : attributeName;
                }
                if(attributeName != null) {
                    // A plain xmlns declaration is never copied. The check ignores case.
                    if(!attributeName.equalsIgnoreCase("xmlns")) {
                        toElement.setAttribute(attributeName, attribute.getNodeValue());
                    }
                }
            }
        }
    }

}
