/*
 * Holds an XML component presentation in two forms: the serialized string inherited from the base
 * class and a parsed DOM Document. Each form is produced lazily from the other on first request
 * and cached in its own field. The String constructor fills only the string, so getContentDOM
 * parses it; the Document constructor fills only the DOM, so getContent serializes it with
 * DOMWriter. The XSLT for the presentation is fetched through the storage factory's XSLT DAO,
 * keyed by publication and component template id, and then kept for reuse.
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

public class XMLComponentPresentationImpl extends ComponentPresentationImpl implements XMLComponentPresentation,
        ObjectSizeProvider {

    private static Logger log = LoggerFactory.getLogger(XMLComponentPresentationImpl.class);

    /**
     * Null until getXSLT loads it; because it is protected, a subclass can set it beforehand and
     * skip the storage lookup.
     */
    protected XSLTContent xslt = null;
    /**
     * Parsed form of content, set either by the Document constructor or by getContentDOM.
     */
    private Document xmlContent = null;

    public XMLComponentPresentationImpl(int publicationId, int componentId, int componentTemplateId, String content) {
        super(publicationId, componentId, componentTemplateId, content);
    }

    /**
     * Constructor used when we already have the XML
     */
    public XMLComponentPresentationImpl(int publicationId, int componentId, int componentTemplateId, Document content) {
        // Passing null content to the base makes the first getContent call serialize this
        // Document.
        super(publicationId, componentId, componentTemplateId, null);
        xmlContent = content;
    }

    @Override
    public int getObjectSize() {
        int size = super.getObjectSize() + 4 + 4; // size of the super + 2 references
        // The DOM is measured only when present; if measuring throws, the estimate stays at the
        // base size plus the reference overhead.
        if (xmlContent != null) {
            try {
                size += ObjectSize.sizeof(xmlContent);
            } catch (RuntimeException e) {
                log.debug("RuntimeException while determining size", e);
            }
        }
        return size;
    }

    public String getXSLT() {
        // A cached XSLT record is returned directly; otherwise it is loaded from storage and
        // cached. On StorageException nothing is cached and null is returned, so the next call
        // queries storage again.
        if (xslt != null) {
            return xslt.getContent();
        }

        // Attempt to get from DAO
        try {
            XSLTDAO xsltDAO = (XSLTDAO) StorageManagerFactory.getDAO(getPublicationId(), StorageTypeMapping.XSLT);
            xslt = xsltDAO.findByPrimaryKey(getPublicationId(), getComponentTemplateId());
            return xslt.getContent();
        } catch (StorageException e) {
            log.debug("StorageException while trying to get xslt content for publication " + getPublicationId()
                    + " and componentTemplateId " + getComponentTemplateId(), e);
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String getContent(boolean track) {
        // Content is null only when built from a Document. The DOM is then serialized once and
        // stored in the inherited field, so later calls and getObjectSize see the string. The
        // track flag is not used here.
        if (content == null) {
            StringWriter stringWriter = new StringWriter();
            DOMWriter domWriter = new DOMWriter();

            domWriter.setOutput(stringWriter);
            domWriter.write(xmlContent);
            content = stringWriter.toString();
            if (content == null) {
                content = "";
            }
        }
        return content;
    }

    @Override
    public Document getContentDOM() {
        // Parsing runs only when no DOM is held, and the result is cached. Each failure returns
        // null and leaves xmlContent null, so a later call tries to parse again.
        if (xmlContent == null) {
            try {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities or DTDs
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                xmlContent = builder.parse(new InputSource(new StringReader(content)));
            } catch (ParserConfigurationException pce) {
                // Parser with specified options can't be built
                return null;
            } catch (SAXException se) {
                // Error generated during parsing
                return null;
            } catch (IOException ioe) {
                // I/O error
                return null;
            }
        }
        return xmlContent;
    }
}
