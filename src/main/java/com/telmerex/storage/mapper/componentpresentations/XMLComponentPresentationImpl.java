/*
 * Holds an XML presentation in two forms, a content string and a parsed DOM, and fills in
 * whichever is missing on first request: getContent serializes the DOM and getContentDOM parses
 * the string. The XSLT of the component template is fetched from storage on the first getXSLT call
 * and kept for later calls. Results are cached in plain fields without locking.
 */
package com.telmerex.storage.mapper.componentpresentations;

import com.telmerex.broker.StorageException;
import com.telmerex.dcp.XMLComponentPresentation;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.XSLTDAO;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;
import com.telmerex.util.xml.DOMWriter;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Component presentation with XML content and the XSLT of its component template.
 *
 */
public class XMLComponentPresentationImpl extends ComponentPresentationImpl implements XMLComponentPresentation, ObjectSizeProvider {
	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(XMLComponentPresentationImpl.class);
	/**
	 * Cached XSLT; it stays null until a storage lookup succeeds, so a failed lookup is retried on
	 * the next call.
	 */
	protected com.telmerex.storage.XSLTContent xslt=null;
	private org.w3c.dom.Document xmlContent = null;

	/**
	 *XMLComponentPresentationImpl
	 * @param publicationId
	 * @param componentId
	 * @param componentTemplateId
	 * @param content
	 */
	public XMLComponentPresentationImpl(int publicationId, int componentId, int componentTemplateId, String content) {
		this(1, publicationId, componentId, componentTemplateId, content);
	}

	public XMLComponentPresentationImpl(int namespaceId, int publicationId, int componentId, int componentTemplateId, String content) {
		super(namespaceId, publicationId, componentId, componentTemplateId, content);
	}

	/**
	 *XMLComponentPresentationImpl
	 * @param namespaceId
	 * @param publicationId
	 * @param componentId
	 * @param componentTemplateId
	 * @param content
	 */
	public XMLComponentPresentationImpl(int namespaceId, int publicationId, int componentId, int componentTemplateId, org.w3c.dom.Document content) {
		// String content starts null here, so getContent builds it from the DOM on first use.
		super(namespaceId, publicationId, componentId, componentTemplateId, null);
		this.xmlContent = content;
	}   

	/**
	 * { @inheritDoc }
	 */
	public int getObjectSize() {
		// Adds 8 to the base estimate; the DOM's size is counted only if it can be measured, and a
		// RuntimeException just leaves it out.
		int size = super.getObjectSize() + 8;
		if (this.xmlContent != null) {
			try {
				size += ObjectSize.sizeof(xmlContent);
			} catch (RuntimeException re) {
				LOG.debug("RuntimeException while determining size", re);
			}
		}
		return (size);
	} 

	/**
	 * Gets the XSLT of this Component Presentation.
	 * @return
	 */
	public String getXSLT(){
		if (xslt != null){
			return xslt.getContent();
		}

		try {
			// The DAO is chosen by publication id, and the XSLT is keyed by publication and
			// component template id.
			XSLTDAO xsltDAO = (XSLTDAO)StorageManagerFactory.getDAO(getPublicationId(), StorageTypeMapping.XSLT);
			xslt = xsltDAO.findByPrimaryKey(getPublicationId(), getComponentTemplateId());
			return xslt.getContent();
		} catch (StorageException e) {
			LOG.debug("StorageException while trying to get xslt content for publication " + getPublicationId()
					+ " and componentTemplateId " + getComponentTemplateId(), e);
			e.printStackTrace();
		}

		// Reached only when the storage lookup failed; xslt stays null.
		return null;
	}

	/**
	 * { @inheritDoc }
	 */
	public String getContent(boolean track) {
		// Serializes the DOM once and keeps the text, so later calls return the stored string; the
		// track flag is not used.
		if (content == null) {
			StringWriter stringWriter = new StringWriter();
			DOMWriter domWriter = new DOMWriter();
			domWriter.setOutput(stringWriter);
			domWriter.write(xmlContent);
			content = stringWriter.toString();
			if (content == null)
				content = "";
		}
		return content;
	}

	/* (non-Javadoc)
	 * { @inheritDoc }
	 */
	public Document getContentDOM(){
		if (xmlContent == null){ // xmlContent not yet available...
			DocumentBuilderFactory dbf;
			DocumentBuilder builder;

			try {
				dbf = DocumentBuilderFactory.newInstance();
				// do not resolve external entities
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builder = dbf.newDocumentBuilder();
				// The parsed document is stored, so later calls skip parsing.
				xmlContent = (org.w3c.dom.Document) builder.parse(new org.xml.sax.InputSource(new java.io.StringReader(content)));
			} catch (ParserConfigurationException pce) {
				// Any parse failure returns null and leaves xmlContent null, so the next call
				// tries again.
				return null;
			} catch (org.xml.sax.SAXException se){
				return null;
			} catch (java.io.IOException ioe) {
				return null;
			}
		}
		return xmlContent;
	}
}
