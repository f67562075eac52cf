package com.telmerex.broker;

import com.telmerex.dcp.XMLComponentPresentation;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.dao.XSLTDAO;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.io.StringReader;
import java.text.ParseException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *         Core URIResolver class to enable the lookup of URIs in XSLT
 */
public class URIResolver implements javax.xml.transform.URIResolver {

	private static final Logger LOG = LoggerFactory.getLogger(URIResolver.class);


    /**
     * Instantiates a new URI resolver.
     *
     * @param publicationId the publicationId for which this URIResolver resolves
     *                      URIs.
     */
    public URIResolver(int publicationId) {
    }

    /* (non-Javadoc)
     * @see javax.xml.transform.URIResolver#resolve(java.lang.String, java.lang.String)
     */
    @Override
    public Source resolve(String href, String base) throws TransformerException {
        // A null return tells the XSLT processor to fall back to its own default resolution for
        // this href.
        LOG.debug("URI Resolving for " + href);

        try {
            // The prefix check is case-sensitive. Any other scheme returns null.
            if (href.startsWith("tcm:")) {
                return resolveTCMURI(new TCMURI(href));
            }
            if (href.startsWith("tcd:")) {
                return resolveTCDURI(new TCDURI(href));
            }
        } catch (ParseException pe) {
            // A malformed URI is logged rather than thrown, so the transform continues with
            // default resolution.
            LOG.error("Could not parse " + href + " for URI resolving", pe);
            return null;
        }
        return null;
    }

    /**
     * Resolve TCM URI.
     *
     * @param uri the tcm uri
     * @return the source
     */
    public Source resolveTCMURI(TCMURI uri) {
        // TCM URIs are converted to TCD form so that both schemes share one lookup path.
        return resolveTCDURI(new TCDURI(uri));
    }

    /**
     * Resolve TCD URI.
     *
     * @param uri the tcd uri
     * @return the source
     */
    private Source resolveTCDURI(TCDURI uri) {

        // Item types not matched here, and every lookup that fails, end in the empty StreamSource
        // at the bottom.
        if (uri.getItemType() == 4294967344L || uri.getItemType() == 16L) { // Component presentations and Components
            // Lookup the DAO for the publication
            try {
                // This DAO is tied to the current thread's transaction. The XSLT lookup below uses
                // one without a transaction.
                ComponentPresentationDAO cpDAO = (ComponentPresentationDAO) StorageManagerFactory.getDAOForTransaction(uri
                        .getPublicationId(), StorageTypeMapping.COMPONENT_PRESENTATION, LocalThreadTransaction.getTransactionId());
                // Get the XML CP for this publication (by URI)
                try {
                    XMLComponentPresentation cp = (XMLComponentPresentation) cpDAO.getComponentPresentation(uri.getPublicationId(),
                            (int) uri.getItemId(), -1, ComponentPresentationTypeEnum.XML);
                    if (cp != null) {
                        // A missing presentation falls through to the empty source instead of
                        // returning null.
                        return new DOMSource(cp.getContentDOM());
                    }

                } catch (StorageException e) {
                    // Storage errors are logged and not rethrown, so the stylesheet receives an
                    // empty document.
                    LOG.error("Could not resolve URI " + uri, e);
                }
            } catch (StorageException e) {
                LOG.error("Could not find ComponentPresentationDAO for publication: " + uri.getPublicationId(), e);
            }
        } else if (uri.getItemType() == 160L || uri.getItemType() == 32L) { // XSLT templates
            try {
                XSLTDAO xsltDAO = (XSLTDAO) StorageManagerFactory.getDAO(uri
                        .getPublicationId(), StorageTypeMapping.XSLT);
                if (xsltDAO != null) {
                    try {
                        XSLTContent template = xsltDAO.findByPrimaryKey(uri.getPublicationId(), (int) uri.getItemId());
                        if (template != null) {
                            return new StreamSource(new StringReader(template.getContent()));
                           
                        }
                    } catch (StorageException e) {
                        LOG.error("Could not resolve URI " + uri, e);
                    }
                }
            } catch (StorageException e) {
                LOG.error("Could not find XSLTDAO for publication: " + uri.getPublicationId(), e);
            }
        }
        // An empty source (instead of null) keeps the XSLT Transformer from trying to load the document itself.
        return new StreamSource();
    }

     
}
