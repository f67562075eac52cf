/*
 * Converts item metadata between ItemMeta objects and DOM XML for filesystem storage, with
 * subclasses supplying the item type, root element and storage location. On read, readFromFile
 * parses a file with external entities and DTD loading turned off and picks a subclass from the
 * root element name. readItemElements then fills the shared fields, and optionally keywords
 * through XMLCategoryReader and custom metadata in inline or legacy form. On write,
 * getReaderWriter picks a subclass from the ItemMeta type, and getItemDocument builds a fresh
 * document through addItemElements, which always writes inline custom metadata so it reads back
 * through the inline branch.
 */
package com.telmerex.storage.filesystem.item;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.meta.custom.DOMToCustomMetaConvertor;
import com.telmerex.meta.Category;
import com.telmerex.meta.CustomMeta;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.CustomMetaValue;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.KeywordMeta;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.namespace.NamespaceLoader;
import com.telmerex.util.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Subclasses must implement createItem, getRootElement and getLocation. They may also override
 * readItemElements and addItemElements wholesale, as the legacy reader does, in which case none of
 * the shared fields below are read or written.
 */
public abstract class XMLItemReaderWriter
{
	private static final Logger LOG = LoggerFactory.getLogger(XMLItemReaderWriter.class);

	/**
	 * Reads in a fixed order: id, title, author, version and owning publication, then the four
	 * timestamps, then keywords and custom metadata when loadMetadata is set. The id and version
	 * numbers are parsed outside any catch, so a non-numeric value throws NumberFormatException to
	 * the caller, and a missing id attribute makes getAttributeNode return null.
	 */
	public ItemMeta readItemElements(Element root, int publicationId, boolean loadMetadata) throws StorageException
	{
		ItemMeta itemMeta = createItem();

		LOG.debug("XMLItemReader.readItemElements() starting");

		int id = 0;
		String strId = null;
		String title = null;
		String author = null;
		int major = 0;
		int minor = 0;

		String strOwningPublication = null;
		int owningPublication = -1;

		Date create = null;
		Date modified = null;
		Date initial = null;
		Date last = null;

		strId 						= root.getAttributeNode("id").getValue(); 
		id = Integer.parseInt(strId);
		title 						= XMLUtils.getValue(root, "title");
		author 						= XMLUtils.getValue(root, "author");	
		minor 						= Integer.parseInt(XMLUtils.getAttributeValue(root, "version", "minor"));
		major 						= Integer.parseInt(XMLUtils.getAttributeValue(root, "version", "major"));
		strOwningPublication 		= XMLUtils.getAttributeValue(root, "owning-publication", "id");

		if(strOwningPublication != null)
			owningPublication = Integer.parseInt(strOwningPublication);

		LOG.debug("trying to parse the xml");

		// The pattern has no zone, so timestamps are read in the JVM default zone; setDate writes
		// the same pattern, so a stored date reads back to the same second under the same default
		// zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		// The four dates are parsed in sequence inside one try, so a bad value stops the rest. If
		// modified fails to parse, create keeps its value while modified, initial and last all
		// stay null, and the item is still returned.
		try 
		{
			LOG.debug("create:" + XMLUtils.getAttributeValue(root, "created", "timestamp"));
			create = parseDate(sdf, root, "created");
			modified = parseDate(sdf, root, "modified");
			initial = parseDate(sdf, root, "initial-publication");
			last = parseDate(sdf, root, "last-publication");
		} 
		catch (ParseException e)
		{
			LOG.debug("ParseException:" , e);
		}
		catch(NumberFormatException nfe)
		{
			LOG.error("NumberFormatException:" , nfe);
		}
		
		itemMeta.setItemId(id);
		itemMeta.setNamespaceId(NamespaceLoader.getInstance().getNamespaceId());
		itemMeta.setPublicationId(publicationId);
		itemMeta.setOwningPublication(owningPublication);
		itemMeta.setTitle(title);
		itemMeta.setTrustee(author);
		itemMeta.setMajorVersion(major);
		itemMeta.setMinorVersion(minor);
		itemMeta.setCreationDate(create);
		itemMeta.setModificationDate(modified);
		itemMeta.setInitialPublishDate(initial);
		itemMeta.setLastPublishDate(last);
		// With loadMetadata false, related keywords and custom metadata are left as createItem
		// made them.
		if(loadMetadata)
		{	
			// Get the full list of keywords from all categories
			List<RelatedKeyword> categories = XMLCategoryReader.read(publicationId, XMLUtils.getFirstElement(root, "categories")); 

			// XMLCategoryReader already sets namespace and publication, but the item id is only
			// known here, so each keyword is stamped with this item's id.
			if(categories != null)
			{
				// Set all categories to have this namespace, publication and item id.
				for (RelatedKeyword element : categories)
				{
					element.setNamespaceId(NamespaceLoader.getInstance().getNamespaceId());
					element.setPublicationId(itemMeta.getPublicationId());
					element.setItemId(itemMeta.getItemId());
				}
			}

			itemMeta.setRelatedKeywords(categories);

			// Only the first custom-meta element found, at any depth in document order, is read;
			// any later ones are ignored.
			NodeList customMetaList = root.getElementsByTagName("custom-meta");
			// Read the custom metadata at the top level in full hierarchy.
			if( customMetaList != null && customMetaList.getLength() > 0 )
			{
				Element customMetaInlineNode = (Element)customMetaList.item(0);
				boolean inline = false;
				// The inlineMeta attribute marks the inline structure; otherwise it is the legacy format.
				if( customMetaInlineNode.hasAttribute("inlineMeta") && 
						( customMetaInlineNode.getAttribute("inlineMeta").equals("true") ) )
				{
					inline = true;
				}
				
				// The loaded values get the item's namespace, publication, id and type, so each
				// one is tied to the item it was read for.
				if(inline == true)
				{
					List<CustomMetaValue> customMetaValues = FSCustomMetaHome.readMetaHiearchy("custom-meta", customMetaInlineNode);
 					// Set the namespaceId, publicationId, itemId on the custom meta values we have loaded in this metadata
 					for (CustomMetaValue customMetaValue : customMetaValues)
	 				{
						customMetaValue.setNamespaceId(itemMeta.getNamespaceId());
						customMetaValue.setPublicationId(itemMeta.getPublicationId());
						customMetaValue.setItemId(itemMeta.getItemId());
						customMetaValue.setItemType(itemMeta.getItemType());
	 				}
 
 					itemMeta.setCustomMetaValues(customMetaValues);
				}
				else
				{
					// Not an inline structure - read it as legacy custom meta.
					CustomMeta legacyCustomMeta = readLegacyCustomMeta(customMetaInlineNode);
					// Any custom-meta element whose inlineMeta attribute is not exactly "true"
					// takes this path and fills the legacy CustomMeta instead of the value list.
					itemMeta.setCustomMeta(legacyCustomMeta);
				}
			}
		}
		return itemMeta;
	}

	/**
	 * Deep-imports the node into a new namespace-aware document, so the converter sees custom-meta
	 * as the document element while the source tree is left untouched. A parser configuration
	 * failure becomes a StorageException.
	 */
	private CustomMeta readLegacyCustomMeta(Element customNode) throws StorageException
	{
		try 
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    		dbFactory.setNamespaceAware(true);
    		DocumentBuilder db;
			db = dbFactory.newDocumentBuilder();
    		Document d = db.newDocument();
 
			// Copy the custom meta element into its own document
			Node importedNode = d.importNode(customNode, true);
			d.appendChild(importedNode);
			// Now call the DOM loader 
			return DOMToCustomMetaConvertor.getCustomMeta(d, null);
		}
		catch (ParserConfigurationException e) 
		{
			throw new StorageException("Could not create document", e);
		}
	}

	/**
	 * Appends root to the document before filling it, so the document must have no element yet: a
	 * DOM document takes only one element child, and a second call on the same document fails.
	 * Children are written as the id attribute, title, author, owning publication, version, the
	 * non-null dates, custom meta and finally categories.
	 */
	public void addItemElements(ItemMeta item, Document document, Element root) throws StorageException 
	{
		document.appendChild(root);

		root.setAttribute("id", "" + item.getItemId());

		Element title = document.createElement("title");
		title.appendChild(document.createTextNode(item.getTitle()));
		root.appendChild(title);

		Element author = document.createElement("author");
		author.appendChild(document.createTextNode(item.getTrustee()));
		root.appendChild(author);

		Element ownerPublication = document.createElement("owning-publication");
		ownerPublication.setAttribute("id", "" + item.getOwningPublication());
		root.appendChild(ownerPublication);

		Element version = document.createElement("version");

		version.setAttribute("major", "" + item.getMajorVersion());
		version.setAttribute("minor", "" + item.getMinorVersion());
		root.appendChild(version);

		// Persisting the formatted timestamps
		setDate(document, root, "created", item.getCreationDate());
		setDate(document, root, "modified", item.getModificationDate());
		setDate(document, root, "initial-publication", item.getInitialPublishDate());
		setDate(document, root, "last-publication", item.getLastPublishDate());

		// Map the Custom Metadata for all items to the CustomMeta top level structure.
		// in the persisted item metadata format.
		CustomMeta customMeta = MapperFactory.mapCustomMeta(item.getCustomMetaValues());
		Element customMetaElement = document.createElement("custom-meta");
		customMetaElement.setAttribute("inlineMeta", "true");
		FSCustomMetaHome.buildMetaHierarchy(customMeta, customMetaElement, document);
		root.appendChild(customMetaElement);
		
		// Map any related keywords in the metadata to categories
		Category[]	categories = MapperFactory.mapCategories(item.getRelatedKeywords());
		// Get ourselves an element with the categories and all the
		// keyword groups inside.
		Element categoryElement = XMLCategoryWriter.getAsElement(categories, document);
		root.appendChild(categoryElement);
	}

	/**
	 * A null date writes no element at all, so the file holds only the timestamps the item
	 * actually has.
	 */
	private static void setDate(Document document, Element root, String elementName, Date date) 
	{
		if (date != null)
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Element el = document.createElement(elementName);
			el.setAttribute("timestamp" , "" + formatter.format(date));
			root.appendChild(el);
		}
	}

	/**
	 * Returns null when the timestamp lookup gives null, so a missing date is not an error; a
	 * malformed one throws ParseException to readItemElements.
	 */
	private static Date parseDate(SimpleDateFormat sdf, Element root, String elementName) throws ParseException
	{
		String value = XMLUtils.getAttributeValue(root, elementName, "timestamp");
		return value == null ? null : sdf.parse(value);
	}

	public abstract ItemMeta createItem();

	/**
	 * Creates, but does not attach, the root element that names the item type; addItemElements
	 * attaches it.
	 */
	public abstract Element getRootElement(Document document);

	public abstract String getLocation();

	/**
	 * Builds a fresh, empty document on each call so addItemElements can attach the subclass's
	 * root to it. A parser configuration failure becomes a StorageException.
	 */
	Document getItemDocument(ItemMeta itemMeta) throws StorageException 
	{
		try 
		{
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			addItemElements(itemMeta, doc, getRootElement(doc));
			return doc;
		} 
		catch (ParserConfigurationException e)
		{
			throw new StorageException("Unable to load an XML parser for item metadata persistence", e);
		} 
	}

	/**
	 * Determines which reader/writer the given item should use.
	 * 
	 * @param itemMeta the item/resource metadata to process
	 * @return an appropriate instance of the XMLItemReaderWriter
	 */
	private static XMLItemReaderWriter getItemReaderWriter(ItemMeta itemMeta) 
	{
		// Returns null, after logging an error, for any type not listed, and getReaderWriter
		// passes that null on, so callers must check it. LegacyComponentPresentationMetaReader is
		// never chosen here; it is only reached through readFromFile.
		if (itemMeta instanceof ComponentMeta)
		{
			return new XMLComponentMetaReaderWriter();
		} 
		else if (itemMeta instanceof PageMeta) 
		{
			return new XMLPageMetaReaderWriter();
		} 
		else if (itemMeta instanceof TemplateMeta)
		{
			return new XMLTemplateMetaReaderWriter();
		}
		else if (itemMeta instanceof KeywordMeta)
		{
			return new XMLKeywordReaderWriter();
		} 
		else
		{
			LOG.error("Unable to locate item reader / writer for the item metadata subtype: " + itemMeta.getClass());
			return null;
		}

	}

	public static XMLItemReaderWriter getReaderWriter(ItemMeta itemMeta) throws StorageException
	{
		return getItemReaderWriter(itemMeta);
	}

	/**
	 * Reads the item meta file specified, populates the matching ItemMeta object and returns it.
	 * 
	 * @param rootStorageLocation the root storage location
	 * @param file the file to parse
	 * @param publicationId the publication the item belongs to
	 * @param loadMetadata Indicates if keywords and custom metadata should be read
	 * @return Item Meta
	 * @throws StorageException if the parser cannot be configured, the file cannot be read or there is no reader for its root element
	 */
	public static ItemMeta readFromFile(File rootStorageLocation, File file, int publicationId, boolean loadMetadata) throws StorageException, SAXException { 
    	// The entity and external DTD features are set before the builder is made, since a
    	// factory's features apply to builders it creates afterwards. The stream is closed before
    	// the root is used, and a SAXException from a malformed file passes straight to the
    	// caller.
    	try 
    	{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the metadata file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = null;
			
			try (FileInputStream fis = new FileInputStream(file);) {
				document = builder.parse(fis);
			} 
			Element root = document.getDocumentElement();
			String rootElementName = root.getNodeName();

			XMLItemReaderWriter reader = null;
			// The root element name chooses the reader. component-presentation-meta goes to the
			// legacy reader, which yields a TemplateMeta, and any other name leaves reader null
			// and ends in a StorageException.
			switch (rootElementName) {
			case "component-meta":
				LOG.debug("Reading component-meta");
				reader = new XMLComponentMetaReaderWriter();
				break;
			case "page-meta":
				LOG.debug("Reading page-meta");
				reader = new XMLPageMetaReaderWriter();
				break;
			case "component-presentation-meta":
				LOG.debug("Reading component-presentation-meta");
				reader = new LegacyComponentPresentationMetaReader();
				break;
			case "template-meta":
				LOG.debug("Reading template-meta");
				reader = new XMLTemplateMetaReaderWriter();
				break;
			case "keyword-meta":
				LOG.debug("Reading keyword-meta");
				reader = new XMLKeywordReaderWriter();
				break;
			default:
				break;
			}
			if (reader == null) {
				throw new StorageException("No item reader for " + rootElementName);
			}			
			return reader.readItemElements(root, publicationId, loadMetadata);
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
}
