/*
 * Runs a component presentation's XML content through the XSLT transformer chosen by its
 * publication and component template. The result is written either into a JSP page's output or
 * into a given PrintWriter. The two apply methods differ in output target and parameters: the page
 * variant passes the page's publication and page id, and the writer variant passes the component's
 * publication id and -1 as page id.
 */
package com.telmerex.web.jsp;

import com.telmerex.dcp.XMLComponentPresentation;
import com.telmerex.web.XSLTProcessor;

import java.io.PrintWriter;
import java.io.StringReader;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSPXSLTProcessor extends XSLTProcessor {

    private static final Logger log = LoggerFactory.getLogger(JSPXSLTProcessor.class);

    public void apply(XMLComponentPresentation cp, JSPPage jspPage) {
        StringReader xmlSR = new StringReader( cp.getContent( false ));
        try {            
            Transformer transformer = super.getTransformer( cp.getPublicationId( ), cp.getComponentTemplateId( ) );

            // With no transformer for this publication and template, nothing is written and no
            // error is logged here.
            if ( transformer == null )
                return;

            this.setParameters( transformer, jspPage.getPublicationId( ), jspPage.getId( ), cp.getComponentId( ), cp.getComponentTemplateId( ) );

            transformer.transform( new StreamSource( xmlSR ), new StreamResult( jspPage.getPageContext( ).getOut( ) ) );
        } catch (TransformerException e) {
            log.error("XSLT Could not be applied!", e);
        }  catch (Throwable t) {
            log.error("XSLT Could not be applied!", t);
        }
    }

    public void apply(XMLComponentPresentation cp, PrintWriter printWriter) {

        StringReader xmlSR = new StringReader( cp.getContent( false ));

        try {
            Transformer transformer = super.getTransformer( cp.getPublicationId( ), cp.getComponentTemplateId( ) );

            if ( transformer == null )
                return;

            this.setParameters( transformer, cp.getPublicationId( ), -1, cp.getComponentId( ), cp.getComponentTemplateId( ) );

            transformer.transform( new StreamSource( xmlSR ), new StreamResult( printWriter ) );
            
        } catch (TransformerException e) {
            log.error("XSLT Could not be applied!", e);
        } catch (Throwable t) {
            log.error("XSLT Could not be applied!", t);
        }
    }
}
