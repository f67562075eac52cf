/*
 * Parses one component presentation metadata XML file into a ComponentPresentationMeta for a given
 * publication. readFromFile configures a DOM parser, parses the file and hands the root element to
 * read, which pulls the component id and the component-template attributes. Parser configuration,
 * IO and parse failures surface as a StorageException, which the DAO treats as a corrupt file and
 * deletes.
 */
package com.telmerex.storage.filesystem.componentpresentationmeta;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.util.StringUtils;
import com.telmerex.util.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XMLComponentPresentationMetaReader {

	/**
	 * Expects a component element and a component-template element under the root, each with an id
	 * attribute. A missing or non-numeric id makes Integer.parseInt throw NumberFormatException,
	 * which is unchecked and not wrapped in a StorageException. The publication id comes from the
	 * caller, not from the file.
	 */
	private static ComponentPresentationMeta read(int publicationId, Element root) {
		int componentId = Integer.parseInt(XMLUtils.getAttributeValue(root, "component", "id"));
		Element componentTemplate = XMLUtils.getFirstElement(root, "component-template");
		int templateId = Integer.parseInt(componentTemplate.getAttribute("id"));
		String outputFormat = componentTemplate.getAttribute("output-format");
		String encoding = componentTemplate.getAttribute("encoding");

		ComponentPresentationMeta cpi = new ComponentPresentationMeta();
		cpi.setComponentId(componentId);
		cpi.setTemplateId(templateId);
		cpi.setPublicationId(publicationId);
		cpi.setOutputFormat(outputFormat);
		// DOM getAttribute returns an empty string for a missing attribute, so an absent encoding
		// becomes null while an absent output format stays an empty string.
		cpi.setEncoding(StringUtils.isNotEmpty(encoding) ? encoding : null);

		return cpi;
	}

	public static ComponentPresentationMeta readFromFile(File file, int publicationId) throws StorageException {

		DocumentBuilder db;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The metadata files never contain a DOCTYPE; refuse one to block external entities.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			db = factory.newDocumentBuilder();
			InputStream fis = new FileInputStream(file);
			Document document = null;
			try {
				document = db.parse(fis);
			} finally {
				// Closed in finally so the stream is released even when parsing throws.
				fis.close();
			}
			Element element = (Element) document.getDocumentElement();
			return read(publicationId, element);
		} catch (ParserConfigurationException e) {

			throw new StorageException("Parser configuration error reading from " + file.getAbsolutePath(), e);
		} catch (IOException e) {

			throw new StorageException("IO error reading from " + file.getAbsolutePath(), e);
		} catch (SAXException e) {
			throw new StorageException("Unable to parse the component presentation metadata", e);
		}

	}
}
