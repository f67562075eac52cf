/*
 * Base class for the per-type XML item metadata files. Subclasses supply createItem,
 * getRootElement and getLocation, and extend readItemElements and addItemElements, which handle
 * the fields common to every item. readFromFile parses a file, picks a reader from the root
 * element's name and delegates to it. getItemDocument writes an item into a fresh document under
 * the subclass's root. getReaderWriter picks an instance by the item's runtime type. Dates use the
 * pattern yyyy-MM-dd'T'HH:mm:ss in both directions, with no zone, so both reading and writing use
 * the JVM's default time zone.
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
import com.telmerex.util.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * Filesystem serialization class for the Item metadata.
 */
public abstract class XMLItemReaderWriter
{
    private static final Logger LOG = LoggerFactory.getLogger(XMLItemReaderWriter.class);

    /**
     * Fills the object from createItem with the id, title, author, version, owning publication and
     * four dates. When loadMetadata is set, it also reads categories and custom meta. A
     * non-numeric id or version throws NumberFormatException to the caller.
     */
    public ItemMeta readItemElements(Element root, int publicationId, boolean loadMetadata)
            throws StorageException
    {
        ItemMeta itemMeta = createItem();

        LOG.debug("XMLItemReader.readItemElements() starting");
        int itemId = Integer.parseInt(root.getAttributeNode("id").getValue());
        String title = XMLUtils.getValue(root, "title");
        String author = XMLUtils.getValue(root, "author");
        int minorVersion = Integer.parseInt(XMLUtils.getAttributeValue(root, "version", "minor"));
        int majorVersion = Integer.parseInt(XMLUtils.getAttributeValue(root, "version", "major"));

        String owningPublicationString = XMLUtils.getAttributeValue(root, "owning-publication", "id");
        // The owning publication stays -1 when getAttributeValue yields null.
        int owningPublicationId = -1;
        if (owningPublicationString != null)
        {
            owningPublicationId = Integer.parseInt(owningPublicationString);
        }

        Date created = null;
        Date modified = null;
        Date initialPublication = null;
        Date lastPublication = null;

        LOG.debug("trying to parse the xml");
        // One formatter is created per call and shared only by the four parseDate calls below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The dates are parsed in order, and a ParseException stops the rest. For example, a bad
        // modified timestamp leaves modified and both publication dates null, while created keeps
        // its value, and the item is still returned.
        try
        {
            LOG.debug("create:" + XMLUtils.getAttributeValue(root, "created", "timestamp"));

            created = parseDate(sdf, root, "created");
            modified = parseDate(sdf, root, "modified");
            initialPublication = parseDate(sdf, root, "initial-publication");
            lastPublication = parseDate(sdf, root, "last-publication");

        }
        catch (ParseException e)
        {
            LOG.debug("ParseException:", e);
        }
        catch (NumberFormatException nfe)
        {
            LOG.error("NumberFormatException:", nfe);
        }

        // The setters run after the date block, so the other fields are always set even when a
        // date failed.
        itemMeta.setItemId(itemId);
        itemMeta.setPublicationId(publicationId);
        itemMeta.setOwningPublication(owningPublicationId);
        itemMeta.setTitle(title);
        itemMeta.setTrustee(author);
        itemMeta.setMajorVersion(majorVersion);
        itemMeta.setMinorVersion(minorVersion);
        itemMeta.setCreationDate(created);
        itemMeta.setModificationDate(modified);
        itemMeta.setInitialPublishDate(initialPublication);
        itemMeta.setLastPublishDate(lastPublication);

        if (loadMetadata)
        {
            // XMLCategoryReader sets no item id, so each keyword gets the item's id in the loop
            // below.
            List<RelatedKeyword> relatedKeywords = XMLCategoryReader.read(publicationId, XMLUtils.getFirstElement(root, "categories"));
            if (relatedKeywords != null)
            {
                for (RelatedKeyword relatedKeyword : relatedKeywords)
                {
                    relatedKeyword.setPublicationId(itemMeta.getPublicationId());
                    relatedKeyword.setItemId(itemMeta.getItemId());
                }
            }
            itemMeta.setRelatedKeywords(relatedKeywords);

            // Only the first custom-meta element is used, and it may be any descendant of root.
            NodeList customNodeList = root.getElementsByTagName("custom-meta");
            if (customNodeList != null && customNodeList.getLength() > 0)
            {
                Element customElement = (Element) customNodeList.item(0);
                // The inline form, inlineMeta="true", is what addItemElements writes. Any other
                // value takes the legacy path, which fills a CustomMeta instead of a list of
                // values.
                if (customElement.hasAttribute("inlineMeta") && customElement.getAttribute("inlineMeta").equals("true"))
                {
                    List<CustomMetaValue> values = FSCustomMetaHome.readMetaHiearchy("custom-meta", customElement);
                    for (CustomMetaValue customMetaValue : values)
                    {
                        customMetaValue.setPublicationId(itemMeta.getPublicationId());
                        customMetaValue.setItemId(itemMeta.getItemId());
                        customMetaValue.setItemType(itemMeta.getItemType());
                    }
                    itemMeta.setCustomMetaValues(values);
                }
                else
                {
                    CustomMeta customMeta = readLegacyCustomMeta(customElement);
                    itemMeta.setCustomMeta(customMeta);
                }
            }
        }
        return itemMeta;
    }

    /**
     * The element is deep-imported because a DOM node can only be appended to the document that
     * owns it. The imported copy becomes the root of a standalone namespace-aware document that is
     * passed to the converter.
     */
    private CustomMeta readLegacyCustomMeta(Element customElement)
            throws StorageException
    {
        // Use Broker custom meta reading
        try
        {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            DocumentBuilder db = dbFactory.newDocumentBuilder();
            Document document = db.newDocument();

            Node node = document.importNode(customElement, true);

            document.appendChild(node);

            return DOMToCustomMetaConvertor.getCustomMeta(document, null);
        }
        catch (ParserConfigurationException e)
        {
            throw new StorageException("Could not create document", e);
        }
    }

    /**
     * Writes the common fields and makes root the document element, so the document must be empty.
     * The custom-meta element is always written with inlineMeta="true", so files written here are
     * read back through the inline branch.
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

        Element owningPublication = document.createElement("owning-publication");
        owningPublication.setAttribute("id", "" + item.getOwningPublication());
        root.appendChild(owningPublication);

        Element version = document.createElement("version");
        version.setAttribute("major", "" + item.getMajorVersion());
        version.setAttribute("minor", "" + item.getMinorVersion());
        root.appendChild(version);

        // setDate skips null dates, and parseDate returns null for absent elements, so a null date
        // stays null through a write and a read.
        setDate(document, root, "created", item.getCreationDate());
        setDate(document, root, "modified", item.getModificationDate());
        setDate(document, root, "initial-publication", item.getInitialPublishDate());
        setDate(document, root, "last-publication", item.getLastPublishDate());

        // Custom meta values and related keywords are first mapped through MapperFactory into the
        // shapes that the XML builders take.
        CustomMeta customMeta = MapperFactory.mapCustomMeta(item.getCustomMetaValues());
        Element customMetaElement = document.createElement("custom-meta");
        customMetaElement.setAttribute("inlineMeta", "true");
        FSCustomMetaHome.buildMetaHierarchy(customMeta, customMetaElement, document);
        root.appendChild(customMetaElement);

        Category[] categories = MapperFactory.mapCategories(item.getRelatedKeywords());
        root.appendChild(XMLCategoryWriter.getAsElement(categories, document));
    }

    private static void setDate(Document document, Element root, String elementName, Date date)
    {
        if (date != null)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Element element = document.createElement(elementName);
            element.setAttribute("timestamp", "" + sdf.format(date));
            root.appendChild(element);
        }
    }

    /**
     * SimpleDateFormat.parse matches from the start of the string and ignores any characters left
     * after the pattern.
     */
    private static Date parseDate(SimpleDateFormat sdf, Element root, String elementName) throws ParseException
    {
        String value = XMLUtils.getAttributeValue(root, elementName, "timestamp");
        return value == null ? null : sdf.parse(value);
    }

    /**
     * Called first in readItemElements, so it must return the subtype that the subclass's
     * overrides cast to.
     */
    abstract public ItemMeta createItem();

    /**
     * The name of the element returned here should match a case in readFromFile's switch, or a
     * written file can't be read back.
     */
    abstract public Element getRootElement(Document document);

    abstract public String getLocation();

    /**
     * Each call uses a new document, which the appendChild of the root in addItemElements
     * requires.
     */
    Document getItemDocument(ItemMeta itemMeta)
            throws StorageException
    {
        try
        {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            addItemElements(itemMeta, document, getRootElement(document));
            return document;
        }
        catch (ParserConfigurationException e)
        {
            throw new StorageException("Unable to load an XML parser for item metadata persistence", e);
        }
    }

    /**
     * The checks run in order, and an unmatched subtype is logged and yields null.
     * LegacyComponentPresentationMetaReader is chosen only by readFromFile, never here.
     */
    private static XMLItemReaderWriter getItemReaderWriter(ItemMeta itemMeta)
    {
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

    /**
     * Returns null, not an exception, for a subtype not matched in getItemReaderWriter.
     */
    public static XMLItemReaderWriter getReaderWriter(ItemMeta itemMeta)
            throws StorageException
    {
        return getItemReaderWriter(itemMeta);
    }

    public static ItemMeta readFromFile(File rootStorageLocation, File file, int publicationId, boolean loadMetadata)
            throws StorageException, SAXException
    {
        try
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Keep external entities and DTDs out of the parsed metadata
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document;
            try (InputStream fis = new FileInputStream(file))
            {
                document = documentBuilder.parse(fis);
            }
            Element element = document.getDocumentElement();

            XMLItemReaderWriter itemReader = null;

            String nodeName = element.getNodeName();
            // The reader is chosen only by the root element's name, not by the file's name or
            // location.
            switch (nodeName)
            {
                case "component-meta":
                    LOG.debug("Reading component-meta");
                    itemReader = new XMLComponentMetaReaderWriter();
                    break;
                case "page-meta":
                    LOG.debug("Reading page-meta");
                    itemReader = new XMLPageMetaReaderWriter();
                    break;
                case "component-presentation-meta":
                    LOG.debug("Reading component-presentation-meta");
                    itemReader = new LegacyComponentPresentationMetaReader();
                    break;
                case "template-meta":
                    LOG.debug("Reading template-meta");
                    itemReader = new XMLTemplateMetaReaderWriter();
                    break;
                case "keyword-meta":
                    LOG.debug("Reading keyword-meta");
                    itemReader = new XMLKeywordReaderWriter();
                    break;
                default:
                    break;
            }

            if (itemReader == null)
            {
                // An unknown root name, such as binary-meta, ends here with a StorageException
                // naming it.
                throw new StorageException("No item reader for " + nodeName);
            }
            return itemReader.readItemElements(element, publicationId, loadMetadata);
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
