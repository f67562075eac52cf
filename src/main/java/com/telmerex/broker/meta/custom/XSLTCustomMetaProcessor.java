/*
 * Runs a DOM document through an XSLT stylesheet loaded from the classpath and returns the
 * transformed DOM; subclasses supply the stylesheet path and call process. Each call compiles a
 * fresh Transformer from the instance's factory, attaches the shared logging error listener and
 * transforms into an empty DOMResult. Input and output are written to the debug log only when
 * debug logging is on, and transformer failures are rethrown as StorageException.
 */
package com.telmerex.broker.meta.custom;

import com.telmerex.broker.StorageException;
import com.telmerex.util.xml.DOMWriter;

import java.io.IOException;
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

public abstract class XSLTCustomMetaProcessor implements CustomMetaProcessor {

	private static final Logger LOG = LoggerFactory.getLogger(XSLTCustomMetaProcessor.class);

	private TransformerFactory transformerFactory;
	
	private ErrorListener errorListener;
	
	/**
	 * Each processor instance owns its factory and error listener, which every later call to
	 * process reuses.
	 */
	protected XSLTCustomMetaProcessor() {
		 transformerFactory = TransformerFactory.newInstance();
		 errorListener = new LoggingErrorListener();
	}


	
	protected Document process(Document customMeta, String xsltProcessor) throws StorageException {		
		try {
			
			logDocument(getClass().getName() + " Input: ", customMeta);
			
			
			Transformer transformer = getTransformer(xsltProcessor);

	
			// A DOMResult with no node makes the transformer create a new Document, which is why
			// getNode can be cast to Document below.
			DOMResult result = new DOMResult();
			Source source = new DOMSource(customMeta);
			
			transformer.transform(source, result);
			
			Document resultDocument = (Document) result.getNode();
			
			logDocument("XSLTCustomMetaProcessor Output: ", resultDocument);
			
			return resultDocument;
			
		} catch (TransformerConfigurationException e) {
			// TransformerConfigurationException extends TransformerException, so this handler has
			// to come before the broader one; Java rejects the reverse order.
			throw new StorageException("XSLTCustomMetaProcessor: Could not create a transformer for: "+xsltProcessor + ", message: "+e.getMessage(), e);
		} catch (TransformerException e) {
			throw new StorageException("XSLTCustomMetaProcessor: Could not perform transformation: "+xsltProcessor + ", message: "+e.getMessage(), e);
		}

	}

	
	/**
	 * Creates a Transformer from the XSLT classpath resource named by xsltProcessor,
	 * using the ClassLoader of this class.
	 * 
	 */
	private Transformer getTransformer(String xsltProcessor) throws TransformerConfigurationException {
		// The stream is closed once newTransformer has compiled the stylesheet; an IOException
		// from closing it is rewrapped as a configuration failure.
		try( InputStream is = getClass().getClassLoader().getResourceAsStream(xsltProcessor)) {
			StreamSource xsltStreamSource = new StreamSource(is);
			Transformer transformer = transformerFactory.newTransformer(xsltStreamSource);
			transformer.setErrorListener(errorListener);
			return transformer;
		} catch (IOException e) {
			throw new TransformerConfigurationException("Unable to load XSLT", e);
		}
	}
	
	private void logDocument(String message, Document document) {
		// Serialising a whole document is skipped unless debug logging is enabled.
		if ( LOG.isDebugEnabled() ) {
			DOMWriter domWriter = new DOMWriter();
			StringWriter sw = new StringWriter();
			domWriter.setOutput(sw);
			domWriter.write(document);
			
			LOG.debug(message +"\n" +sw.toString());
		}
		
	}
	
	/**
	 * Each callback only logs and returns without rethrowing, so whether the transform goes on
	 * after a problem is left to the transformer.
	 */
	private static class LoggingErrorListener implements ErrorListener {

		@Override
		public void warning(TransformerException exception) throws TransformerException {
			LOG.warn("XSLTCustomMetaProcessor warning while transforming", exception);		
		}

		@Override
		public void error(TransformerException exception) throws TransformerException {
			LOG.error("XSLTCustomMetaProcessor error while transforming", exception);				
		}

		@Override
		public void fatalError(TransformerException exception) throws TransformerException {
			LOG.error("XSLTCustomMetaProcessor error while transforming", exception);			
		}
		
	}

}
