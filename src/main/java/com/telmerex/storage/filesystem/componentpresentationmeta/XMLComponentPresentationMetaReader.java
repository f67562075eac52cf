/*
 * Parses a stored component presentation meta XML file into a ComponentPresentationMeta.
 * readFromFile builds a DOM parser that rejects DOCTYPE declarations, parses the file, and passes
 * the root element to read. read takes the component id from the component element and the
 * template id, output format and encoding from the first component-template element. Parser setup,
 * IO and parse failures are rethrown as StorageException.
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

public class XMLComponentPresentationMetaReader{

  /**
   * Integer.parseInt throws an unchecked NumberFormatException on a missing or non-numeric id, and
   * readFromFile does not catch that exception. The priority attribute that the writer stores is
   * not read back here.
   */
  private static ComponentPresentationMeta read(int publicationId, Element root)  {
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
    // DOM getAttribute returns an empty string for a missing attribute, so an absent or empty
    // encoding is stored as null.
    cpi.setEncoding(StringUtils.isNotEmpty(encoding) ? encoding : null);

    return cpi;
  }

	/**
	 * Read a ComponentPresentationMeta from file.
   *
	 * @param file the xml containing the representation of the component presentation meta
	 * @param publicationId id of the publication the meta belongs to
	 * @return the ComponentPresentationMeta read from the file
   * @throws com.telmerex.broker.StorageException if something goes wrong reading from the file
	 */
	public static ComponentPresentationMeta readFromFile(File file, int publicationId) throws StorageException {
		try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // With this feature set, a document that holds a DOCTYPE declaration fails during parse with
      // a SAXException.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder db = factory.newDocumentBuilder();
      Document document = null;

      // try-with-resources closes the stream once parsing finishes, before the root element is
      // read.
      try (InputStream fis = new FileInputStream(file)) {
        document = db.parse(fis);
      }
      Element element = document.getDocumentElement();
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
