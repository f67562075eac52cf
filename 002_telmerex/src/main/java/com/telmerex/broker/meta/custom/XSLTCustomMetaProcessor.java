package com.telmerex.broker.meta.custom;

import com.telmerex.broker.StorageException;
import com.telmerex.util.xml.DOMWriter;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Process the meta data using an XSLT processor
 */
public abstract class XSLTCustomMetaProcessor implements CustomMetaProcessor {
    private static Logger log = LoggerFactory.getLogger(XSLTCustomMetaProcessor.class);

    /**
     * The factory is per instance. A new Transformer is compiled on every process call, so no
     * Transformer is shared between threads.
     */
    private TransformerFactory transformerFactory = TransformerFactory.newInstance();
    private ErrorListener errorListener = new LoggingErrorListener();

    /**
     * Constructor
     */
    protected XSLTCustomMetaProcessor() {
        super();
    }

    /**
     * Process the custom Meta document with an XSLT processor
     *
     * @param customMeta   custom Meta XML to process
     * @param xsltProcessor xslt Processor to use to process the XML
     * @return a transformed version of the custom meta XML
     * @throws StorageException thrown if there is a problem with the transform
     */
    protected Document process(Document customMeta, String xsltProcessor) throws StorageException {
        try {
            // Input is logged under the concrete subclass name. Output is logged under this class
            // name.
            logDocument(this.getClass().getName() + " Input: ", customMeta);

            Transformer transformer = getTransformer(xsltProcessor);
            DOMResult result = new DOMResult();
            Source source = new DOMSource(customMeta);
            // DOMResult has no target node, so the transformer creates a new Document. That is
            // what makes the cast below hold.
            transformer.transform(source, result);

            Document resultDocument = (Document) result.getNode();
            logDocument("XSLTCustomMetaProcessor Output: ", resultDocument);
            return resultDocument;
        } catch(TransformerConfigurationException e) {
            // This catch must stay before TransformerException, which is its superclass.
            // Stylesheet compile errors are reported here.
            throw new StorageException("XSLTCustomMetaProcessor: Could not create a transformer for: " + xsltProcessor + ", message: " + e.getMessage(), e);
        } catch(TransformerException e) {
            throw new StorageException("XSLTCustomMetaProcessor: Could not perform transformation: " + xsltProcessor + ", message: " + e.getMessage(), e);
        }
    }

    /**
     * Get the correct XSLT Transformer
     *
     * @param xsltProcessor class path resource name of the XSLT
     * @return Transformer
     * @throws TransformerConfigurationException if the transformer cannot be created
     */
    private Transformer getTransformer(String xsltProcessor) throws TransformerConfigurationException {
        // get the xslt
        Transformer transformer;
        // The name is a class path resource path, resolved by this class's loader, not a file
        // path.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream(xsltProcessor);

        StreamSource xsltStreamSource = new StreamSource(is);
        transformer = transformerFactory.newTransformer(xsltStreamSource);
        // This listener only sees errors during transform. Compile-time errors surface as
        // TransformerConfigurationException.
        transformer.setErrorListener(errorListener);
        return transformer;
    }

    /**
     * @param message       a message
     * @param document to be output to logging
     */
    private void logDocument(String message, Document document) {
        // The document is only written out when debug is enabled.
        if(log.isDebugEnabled()) {
            DOMWriter domWriter = new DOMWriter();
            StringWriter sw = new StringWriter();
            domWriter.setOutput(sw);
            domWriter.write(document);
            log.debug(message + "\n" + sw.toString());
        }
    }

    /**
     * Each method only logs. None of them rethrows the exception it receives.
     */
    private class LoggingErrorListener implements ErrorListener {
        public void warning(TransformerException exception) throws TransformerException {
            log.warn("XSLTCustomMetaProcessor warning while transforming", exception);
        }

        public void error(TransformerException exception) throws TransformerException {
            log.error("XSLTCustomMetaProcessor error while transforming", exception);
        }

        public void fatalError(TransformerException exception) throws TransformerException {
            log.error("XSLTCustomMetaProcessor error while transforming", exception);
        }
    }

}
