/* Stand-in for the SDL delivery configuration library: applies an XSLT stylesheet to an XML text. */
package com.sdl.delivery.configuration;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Transforms XML with XSLT using the JDK's javax.xml.transform.
 */
public final class XSLTProcessor {

    private XSLTProcessor() {
    }

    /**
     * @param xml        the XML document text
     * @param xslt       the stylesheet text
     * @param parameters optional stylesheet parameters
     * @return the transformed document text
     * @throws ConfigurationException if the stylesheet or the document is invalid
     */
    public static String processXML(String xml, String xslt, Optional<Map<String, String>> parameters)
            throws ConfigurationException {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(xslt)));
            parameters.ifPresent(params -> params.forEach(transformer::setParameter));
            StringWriter out = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new ConfigurationException("XSLT transformation failed: " + e.getMessageAndLocation(), e);
        }
    }
}
