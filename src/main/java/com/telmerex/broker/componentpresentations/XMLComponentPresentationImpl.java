/*
 * Holds an XML component presentation that can start from either a string or a parsed DOM and
 * fills in the other form on demand. getContent serialises the DOM into the string field on its
 * first call, and getContentDOM parses the string into the DOM, each keeping its result so later
 * calls reuse it. getXSLT loads the template's XSLT through a per-publication DAO once and keeps
 * it. getObjectSize adds the DOM's measured size to the base size when a DOM is held.
 */
package com.telmerex.broker.componentpresentations;

import com.telmerex.broker.StorageException;
import com.telmerex.dcp.XMLComponentPresentation;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.dao.XSLTDAO;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;
import com.telmerex.util.xml.DOMWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Represents a component presentation with XML markup stored as its content body.
 */
public class XMLComponentPresentationImpl extends ComponentPresentationImpl implements XMLComponentPresentation, ObjectSizeProvider
{
    private static Logger log = LoggerFactory.getLogger(XMLComponentPresentationImpl.class);

    /**
     * Cached XSLT record; null until getXSLT first loads it successfully.
     */
    protected XSLTContent xslt = null;

    /**
     * The content represented as a document model.
     */
    private Document xmlContent = null;

    public XMLComponentPresentationImpl(int publicationId, int componentId, int componentTemplateId, String content)
    {
        super(publicationId, componentId, componentTemplateId, content);
    }

    /**
     * Passing null content to the base lets getContent know it must serialise this DOM on first
     * use.
     */
    public XMLComponentPresentationImpl(int publicationId, int componentId, int componentTemplateId, Document content)
    {
        super(publicationId, componentId, componentTemplateId, null);
        this.xmlContent = content;
    }

    /**
     * @see com.telmerex.util.ObjectSizeProvider#getObjectSize()
     */
    @Override
    public int getObjectSize()
    {
        int size = super.getObjectSize() + 8;
        if (xmlContent != null)
        {
            try
            {
                size += ObjectSize.sizeof(xmlContent);
            }
            catch (RuntimeException e)
            {
                // A failed measurement is logged and the size so far, the base size plus 8, is
                // still returned.
                log.debug("RuntimeException while determining size", e);
            }
        }
        return size;
    }

    /* Implementation of interface methods */

    public String getXSLT()
    {
        if (this.xslt != null)
        {
            return this.xslt.getContent();
        }
        else
        {
            try
            {
                XSLTDAO xsltDAO = (XSLTDAO) StorageManagerFactory.getDAO(getPublicationId(), StorageTypeMapping.XSLT);
                // The XSLT is looked up by publication and component template, so presentations
                // that share a template load the same record; it is kept for later calls.
                this.xslt = xsltDAO.findByPrimaryKey(getPublicationId(), getComponentTemplateId());
                return this.xslt.getContent();
            }
            catch (StorageException e)
            {
                log.debug(
                        "StorageException while trying to get xslt content for publication "
                                + getPublicationId() +
                                " and componentTemplateId " + getComponentTemplateId(),
                        e);
                e.printStackTrace();
                // Null is returned and xslt stays unset, so the next call tries the load again.
                return null;
            }
        }
    }

    @Override
    public String getContent(boolean track)
    {
        // Check if Content in string format is already stored
        if (content == null)
        {
            // The DOM is serialised only when no string is cached; later calls return the cached
            // content directly.
            StringWriter stringWriter = new StringWriter();
            DOMWriter domWriter = new DOMWriter();
            domWriter.setOutput(stringWriter);
            domWriter.write(xmlContent);
            content = stringWriter.toString();
            // An empty string replaces null so the null check above does not trigger serialisation
            // again.
            if (content == null)
            {
                content = "";
            }

        }
        // return Content as string stored in the object
        return content;
    }

    public Document getContentDOM()
    {
        // Check if Content in document format is stored, if not create it
        // (by parsing)
        if (xmlContent == null)
        {
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // This feature is Apache Xerces-specific; setFeature throws
                // ParserConfigurationException when the parser does not support it, and the method
                // then returns null.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                // The parsed document is cached in xmlContent, so the string is parsed at most
                // once per successful call.
                xmlContent = builder.parse(new InputSource(new StringReader(content)));
            }
            catch (ParserConfigurationException pce)
            {
                // Each parse failure returns null without caching anything, so the next call
                // parses again.
                return null;
            }
            catch (SAXException se)
            {
                return null;
            }
            catch (IOException ioe)
            {
                return null;
            }

        }
        // return document set in object
        return xmlContent;
    }

}
