/*
 * Resolves href values from an XSLT processor into JAXP Sources by scheme prefix. "tcm:" strings
 * are parsed into a TCMURI and converted to a TCDURI, and "tcd:" strings are parsed directly. Both
 * then reach one lookup keyed on the item type: two types yield a DOMSource of a stored XML
 * component presentation, and two others yield a character stream of stored XSLT content.
 */
package com.telmerex.broker;

import com.telmerex.broker.componentpresentations.XMLComponentPresentationHome;
import com.telmerex.dcp.XMLComponentPresentation;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.dao.XSLTDAO;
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
 * General purpose URIResolver
 * 
 */
public class URIResolver implements javax.xml.transform.URIResolver {
  private static Logger log = LoggerFactory.getLogger(URIResolver.class);

  /**
   * Constructs resolver
   */
  public URIResolver(int publicationId)
  {

  }

  /**
   * Resolves a URI
   */
  public Source resolve(String href, String base) throws TransformerException
  {
    log.debug("URI Resolving for " +  href);
    try {
      if (href.startsWith("tcm:"))
      {
        return resolveTCMURI(new TCMURI(href));
      }
      if (href.startsWith("tcd:"))
      {
        return resolveTCDURI(new TCDURI(href));
      }
    }
    catch (ParseException pe)
    {
      log.error("Could not parse " + href + " for URI resolving", pe);
    }
    // Other schemes, and hrefs that fail to parse, return null, which under JAXP lets the
    // processor use its default resolution.
    return null;
  }
  
  /**
   * Resolves TCM URI
   */
  public Source resolveTCMURI(TCMURI uri)
  {
    return resolveTCDURI(new TCDURI(uri));
  }

  /**
   * Resolves TCD URI
   */
  private Source resolveTCDURI(TCDURI uri)
  {
    // component presentation or component
    if (uri.getItemType() == 4294967344L || uri.getItemType() == 16L)
    {
      // The home is looked up by name on every call; if none is found, control falls through to
      // the empty StreamSource at the end.
      XMLComponentPresentationHome cpHome = (XMLComponentPresentationHome) HomeFactory.findHome("XMLComponentPresentation");
      if (cpHome != null)
      {
        try {
          XMLComponentPresentation cp = (XMLComponentPresentation) cpHome.getComponentPresentation(uri.getPublicationId(), (int)uri.getItemId(), -1);
          if (cp != null)
          {
            return new DOMSource(cp.getContentDOM());
          }
        }
        catch (StorageException e)
        {
          log.error("Could not resolve URI " + uri, e);      
        } 
      }
    }  
    // template item types, served from XSLT storage
    else if (uri.getItemType() == 160L || uri.getItemType() == 32L)
    {
      try
      {
        XSLTDAO xsltDAO = (XSLTDAO)StorageManagerFactory.getDAO(uri.getPublicationId(), StorageTypeMapping.XSLT);
        if(null != xsltDAO)
        {
          try
          {
            XSLTContent template = xsltDAO.findByPrimaryKey(uri.getPublicationId(), (int)uri.getItemId());
            if (template != null)
            {
              // Template content is held as a String, so it is wrapped in a StringReader and the
              // Source has no system id.
              return new StreamSource(new StringReader(template.getContent()));
            }
          }
          catch (StorageException e)
          {
            log.error("Could not resolve URI " + uri, e);
          }
        }
      }
      catch (StorageException e)
      {
        log.error("Could not find XSLTDAO for publication: " + uri.getPublicationId(), e);
      }
    }
    // Reached for unmatched item types, missing items and storage failures; an empty StreamSource
    // is returned instead of null, so the processor gets a Source with no content rather than
    // falling back.
    return new StreamSource();
  }

}
