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

public class DOMToCustomMetaConvertor {
	private static final Logger LOG = LoggerFactory.getLogger(DOMToCustomMetaConvertor.class);

	/**
	 * One factory serves all calls. It is made namespace aware once, when the class loads, and
	 * each call builds its own DocumentBuilder from it.
	 */
	private static final DocumentBuilderFactory dbFactory = DocumentBuilderFactory
			.newInstance();

	static {
		dbFactory.setNamespaceAware(true);
	}

	/**
	 * Configures the default Prefix separator
	 */
	private static final char PREFIX_SEPARATOR = '.';

	/**
	 * Create a custom meta tree from a DOM tree. Note: it creates the root node
	 * of the custom meta tree. The custom meta tree will consist of a root node
	 * and the "children" and the name value pair objects.
	 * 
	 */
	public static CustomMeta getCustomMeta(Document document, Map typeMap) {
		return processElement(document.getDocumentElement(), typeMap);

	}

	/**
	 * Create a custom meta tree starting at the given element.
	 */
	public static CustomMeta getCustomMeta(Element element, Map<String, String> typeMap) {
		return processElement(element, typeMap);
	}

	/*
	 * Recursively gets the custom meta sub nodes.
	 * 
	 * @param element the root element.
	 * 
	 * @return the custom meta sub tree.
	 */
	private static CustomMeta processElement(Element element,
			Map<String, String> typeMap) {

		// Keyed by node name, so when several sibling elements share a name only the last nested
		// one is kept.
		Map<String, CustomMeta> children = new Hashtable<String, CustomMeta>();
		List<NameValuePair> nameValuePairsList = new ArrayList<NameValuePair>();

		NodeList list = element.getChildNodes();
		if (list != null && list.getLength() > 0) {

			ArrayList nodes = new ArrayList();
			// Text, comments and other non-element children are ignored at this level.
			for (int listCounter = 0; listCounter < list.getLength(); listCounter++) {
				Node toAddNode = list.item(listCounter);
				if (toAddNode instanceof Element) {
					nodes.add(toAddNode);
				}
			}

			ArrayList leaves = new ArrayList();

			for (Iterator itNodes = nodes.iterator(); itNodes.hasNext();) {
				Element childElement = (Element) itNodes.next();
				// If the data is XHTML then it should go as other fields
				// (than children), even if it has sub nodes.
				if ("tcmi:XHTML".equals(childElement.getAttribute("type"))) {
					// do nothing - deal with XHTML below
				} else {
					// An element becomes a nested CustomMeta as soon as it has one element child;
					// otherwise it becomes a value.
					NodeList childNodes = childElement.getChildNodes();
					for (int i = 0; i < childNodes.getLength(); i++) {
						Node node = childNodes.item(i);
						if (node instanceof Element) {
							CustomMeta childFound = processElement(childElement, typeMap);
							children.put(childElement.getNodeName(), childFound);
							leaves.add(childElement);
							break;
						}
					}
				}
			}
			// Every remaining element is now a leaf or an XHTML field, so each element yields
			// either a child tree or a value, never both.
			nodes.removeAll(leaves);

			for (Iterator itNodes = nodes.iterator(); itNodes.hasNext();) {
				Element childElement = (Element) itNodes.next();
				NameValuePair nameValuePair = getNameValuePair(childElement,
						typeMap);
				nameValuePairsList.add(nameValuePair);
			}
		}
		return new CustomMeta(element.getNodeName(), aggregateNameValuePairs(nameValuePairsList), children);
	}

	/*
	 * Gets the name value pairs aggregated by name.
	 * 
	 * @param nameValuePairsList the name value pairs to aggregate.
	 * 
	 * @return aggregated name value pairs.
	 * 
	 */
	public static Map<String, NameValuePair> aggregateNameValuePairs(List<NameValuePair> nameValuePairsList) {

		// Names keep their first-seen order. For a=1, b=x, a=2 the result is a with values 1 and
		// 2, then b with x. The first pair's data type is kept; later pairs only add their first
		// value.
		Map<String, NameValuePair> distinctNameValuePairs = new LinkedHashMap<String, NameValuePair>();

		for (NameValuePair nvp : nameValuePairsList) {
			if (!distinctNameValuePairs.containsKey(nvp.getName())) {
				distinctNameValuePairs.put(nvp.getName(), nvp);
			} else {
				distinctNameValuePairs.get(nvp.getName()).addValue(nvp.getFirstValue());
			}
		}

		return distinctNameValuePairs;
	}

	private static NameValuePair getNameValuePair(Element childElement,
			Map<String, String> typeMap) {

		Object value = null;
		MetadataType dataType;
		String type = childElement.getAttribute("type");
		boolean bIsXhtmlField = "tcmi:XHTML".equals(type);
		String name = childElement.getNodeName();

		if (bIsXhtmlField) {
			// An XHTML field keeps its markup as a string, even when its children are elements.
			value = serializeElement(childElement);
			dataType = MetadataType.STRING;

		} else {
			String stringValue = getElementTextNodesAsStringValue(childElement);

			dataType = getType(typeMap, childElement);
			switch (dataType) {
			case DATE:
				// If a comma is in there then it should
				// probably not be converted to a date
				if (!stringValue.contains(",")) {
					try {
						// A new formatter is made per call and uses the JVM default time zone.
						// Parsing reads from the start and ignores trailing text, so a zone suffix
						// or fractional seconds are dropped.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						value = dateFormat.parse(stringValue);
					} catch (ParseException e) {
						; // We know we cannot parse this, we will do something else
					}
				}
				// Reached when the value holds a comma or does not parse; an empty value also ends
				// here as an empty STRING.
				if (value == null) {
					// Fall back to a STRING value.
					value = stringValue;
					dataType = MetadataType.STRING;
				}
				break;
			case FLOAT:
				try {
					// An empty or non-numeric value such as "12 kg" falls back to STRING; "12"
					// gives 12.0.
					value = new Float(stringValue);
				} catch (NumberFormatException e) {
					value = stringValue; // We know we cannot parse this, we will do something else
					dataType = MetadataType.STRING;
				}
				break;
			default:		
				value = stringValue; // default is STRING
				break;
			}

		}
		NameValuePair nameValuePair = new NameValuePair(name, dataType, value);
		return nameValuePair;

	}

	/*
	 * Concatenates the values of the text nodes directly below the element.
	 */
	private static String getElementTextNodesAsStringValue(Element element) {
		NodeList childNodes = element.getChildNodes();
		StringBuilder stringValue = new StringBuilder();

		// Only direct text and CDATA children count. Text inside nested elements is left out, and
		// an element with none gives an empty string.
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				stringValue.append(node.getNodeValue());
			}
		}
		return stringValue.toString();
	}

	/*
	 * Serialises contents of other than leaf fields, like Richtext.
	 */
	private static String serializeElement(Element element) {
		StringWriter writer = new StringWriter();
		DOMWriter domWriter = new DOMWriter();
		domWriter.setOutput(writer);
		domWriter.setCanonical(false);
		NodeList childNodes = element.getChildNodes();
		// Only the children are written, not the element's own tag.
		for (int i = 0; i < childNodes.getLength(); i++) {
			domWriter.write(childNodes.item(i));
		}
		return writer.toString();
	}

	/*
	 * Get the DataType of the field under the root.
	 */
	public static MetadataType getType(Map<String, String> typeMap, Element childElement) {

		// Elements created without namespace support have no local name, so the node name is used
		// instead.
		String name = childElement.getLocalName();
		if (null == name)
			name = childElement.getNodeName();
		
		// Precedence is the type attribute, then the map by full name, then the map by the part
		// after the last separator. For "a.b.price" that last lookup uses "price"; a name starting
		// with the separator gets no second lookup.
		String type = childElement.getAttribute("type"); // Type attribute on the element itself, if any

		// If not found in Meta, try name-based lookup
		if (type == null || type.length() == 0) {
			if (null == typeMap) {
				return MetadataType.STRING;
			}
			type = (String) typeMap.get(name);
			// Check for prefixed fieldnames by looking up the part after the last separator
			if ((type == null || type.length() == 0) && (null != name) && (name.indexOf(PREFIX_SEPARATOR) > 0)) {
				String localName = name.substring(name.lastIndexOf(PREFIX_SEPARATOR) + 1, name.length());
				type = (String) typeMap.get(localName);
			}
		}

		if (type == null) {
			return MetadataType.STRING;
		}
		switch (type) {
		case "dateTime":
			return MetadataType.DATE;
		case "short":
		case "integer":
			// Integer types are mapped to FLOAT as well
			return MetadataType.FLOAT;
		case "float":
		case "decimal":
			return MetadataType.FLOAT;
		default:
			return MetadataType.STRING;
		}
	}

	/*
	 * Add type info to element. Based on schemaDetail map (= augmented schema
	 * field names) The type of child Elements will be added as an attribute.
	 */
	public static void addTypeInfo(Element element, Map<String, String> typeMap) {
		if (typeMap != null) {
			// Unlike getType, this looks up the full node name only, and a found type replaces any
			// existing type attribute. A null map leaves the tree unchanged.
			String name = element.getNodeName();

			String type = (String) typeMap.get(name);
			if (type != null && type.length() > 0) {
				// type information found
				// we add a type attribute to the element
				element.setAttribute("type", type);

			}
			// Go through all child nodes
			NodeList childNodes = element.getChildNodes();
			if (childNodes != null) {
				for (int i = 0; i < childNodes.getLength(); i++) {
					Node childNode = childNodes.item(i);
					if (childNode instanceof Element) {
						Element childElement = (Element) childNode;
						addTypeInfo(childElement, typeMap);
					}
				}
			}
		}
	}

	public static Document getStrippedCustomMeta(Node metadataNode, boolean namespaceAware) {
		Document result;
		try {
			DocumentBuilder documentBuilder = dbFactory.newDocumentBuilder();
			result = documentBuilder.newDocument();
			// The copy's root is always named custom-meta. The source node's own name is dropped,
			// while its attributes and children are copied. A null node gives an empty custom-meta
			// element.
			Element firstChild = result.createElement("custom-meta");
			result.appendChild(firstChild);
			if (metadataNode != null) {
				addAttributes(firstChild, metadataNode, namespaceAware);
				addChildren(firstChild, metadataNode, namespaceAware);
			}
		} catch (Exception e) {
			// Any failure returns null instead of throwing, so callers must check the result.
			LOG.error("Unable to strip custom-meta", e);
			return null;
		}
		return result;
	}

	private static void addChildren(Element toElement, Node fromElement, boolean namespaceAware) {
		NodeList children = fromElement.getChildNodes();
		if (children != null) {
			int size = children.getLength();
			Document owner = toElement.getOwnerDocument();
			for (int i = 0; i < size; i++) {
				Node original = children.item(i);
				// Only elements and text are copied. CDATA sections are Text and come out as plain
				// text; comments and processing instructions are dropped.
				if (original instanceof Element) {
					Element child = owner.createElement(original.getNodeName());
					toElement.appendChild(child);
					Element originalElement = (Element) original;
					// get attributes also
					addAttributes(child, originalElement, namespaceAware);
					addChildren(child, originalElement, namespaceAware);
				} else if (original instanceof Text) {
					Text child = owner.createTextNode(original.getNodeValue());
					toElement.appendChild(child);
				}
			}
		}

	}

	private static void addAttributes(Element toElement, Node fromElement, boolean namespaceAware) {
		NamedNodeMap attributes = fromElement.getAttributes();
		if (attributes != null) {
			int attributeSize = attributes.getLength();
			for (int i = 0; i < attributeSize; i++) {
				Node attribute = attributes.item(i);
				String attributeName = null;
				if (namespaceAware) {
					attributeName = attribute.getLocalName();
				} else {
					attributeName = attribute.getNodeName();
					// strip of namespace!
					int splitPosition = attributeName.indexOf(":");
					// Everything up to the first colon is removed, so "xlink:href" becomes "href".
					// Attributes that end with the same name overwrite each other.
					attributeName = splitPosition > 0 ? attributeName.substring(splitPosition + 1) : attributeName;
				}
				// Only an attribute named exactly xmlns, in any case, is skipped. In
				// namespace-aware mode an attribute without a local name is skipped too.
				if (attributeName != null && !attributeName.equalsIgnoreCase("xmlns")) {
					toElement.setAttribute(attributeName, attribute.getNodeValue());
				}
			}
		}
	}

}
