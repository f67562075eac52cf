package com.telmerex.storage.filesystem.item;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.namespace.NamespaceLoader;
import com.telmerex.util.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This is a legacy reader and writer of binary metadata files. It is really simple - only the id and the type field are read and written
 * to the metadata file.
 */
public class XMLBinaryMetaReaderWriter
{

	private static final Logger LOG = LoggerFactory.getLogger(XMLBinaryMetaReaderWriter.class);

	/**
	 * Retrieves all attributes from the binary meta file specified, populates the BinaryMeta object and returns it.
	 * 
	 * @param file the file to parse
	 * @param publicationId the publication the binary belongs to
	 * @return Binary Meta
	 * @throws StorageException if the parser cannot be configured or the file cannot be read
	 */
	public static BinaryMeta readFromFile(File file, int publicationId) throws StorageException, SAXException
	{
		try 
		{	
			// The features below take effect only for builders created after they are set, so they
			// must come before newDocumentBuilder.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the metadata file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = null;
			
			// The stream is closed when this block ends, but the parsed document is already fully
			// held in memory.
			try (FileInputStream fis = new FileInputStream(file);) {
				document = builder.parse(fis);
			} 

			// The document is non-null here, because parse either returns a document or throws.
			Element root = document.getDocumentElement();
			LOG.debug("Reading binary-meta");
			// The instance is created only to reach the private instance method. No state is kept
			// between calls.
			XMLBinaryMetaReaderWriter reader = new XMLBinaryMetaReaderWriter();
			return reader.readBinaryElements(root, publicationId);		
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

	private BinaryMeta createItem() 
	{
		return new BinaryMeta();
	}

	private BinaryMeta readBinaryElements(Element root, int publicationId) throws StorageException 
	{
		LOG.debug("XMLBinaryMetaReaderWriter.readBinaryElements() starting");
		BinaryMeta binaryMeta = createItem();
		
		String strId;
		int id;

		try
		{
			// A non-numeric id is logged and stored as 0 rather than failing the read. For
			// example, id="abc" gives item id 0.
			strId = root.getAttributeNode("id").getValue();
			id = Integer.parseInt(strId);
		}
		catch(NumberFormatException nfe)
		{
			LOG.error("Unable to read binaryMeta id", nfe);
			id = 0;
		}

		// The namespace comes from the process-wide loader, not from the file.
		binaryMeta.setNamespaceId(NamespaceLoader.getInstance().getNamespaceId());
		binaryMeta.setPublicationId(publicationId);
		binaryMeta.setItemId(id);

		binaryMeta.setBinaryType(XMLUtils.getValue(root, "type"));
		return binaryMeta;

	}


	/**
	 * The root is appended to the document first. A DOM document accepts only one element child,
	 * so the document must still be empty.
	 */
	private static void addBinaryElements(BinaryMeta binaryMeta, Document document, Element root) throws StorageException 
	{
		// Build document in the metadata format we understand....
		// <binary-meta id="256">
		// <type>text/html</type>
		// </binary-meta>
		document.appendChild(root);
		// The id is written as decimal text, for example 256 becomes "256", which
		// readBinaryElements parses back.
		root.setAttribute("id", "" + binaryMeta.getItemId());

		Element type = document.createElement("type");
		type.appendChild(document.createTextNode(binaryMeta.getBinaryType()));
		root.appendChild(type);
	}

	private static Element getRootElement(Document document) 
	{
		return document.createElement("binary-meta");
	}

	public static Document getBinaryDocument(BinaryMeta binaryMeta) throws StorageException 
	{
		try 
		{
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			XMLBinaryMetaReaderWriter.addBinaryElements(binaryMeta, doc, XMLBinaryMetaReaderWriter.getRootElement(doc));
			return doc;
		} 
		catch (ParserConfigurationException e)
		{
			throw new StorageException("Unable to load an XML parser for binary metadata persistence", e);
		}
	}

}
