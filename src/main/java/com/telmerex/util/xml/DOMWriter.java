/*
 * Serializes a DOM node as XML text with a JAXP identity transformer, writing into whichever
 * output was set last. setOutput must come before write. The stream form keeps its encoding so
 * that the encoding the transformer declares matches the bytes the OutputStreamWriter produces.
 * Each write builds a new transformer.
 */
package com.telmerex.util.xml;

import com.telmerex.DeliveryRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Writes DOM nodes as XML text. A document gets an XML declaration unless the output is canonical.
 */
public class DOMWriter {

    private Writer output;

    private boolean canonical;

    private String encoding;

    public void setOutput(Writer output) {
        this.output = output;
        // Clears any encoding left from an earlier stream output, so the transformer falls back to
        // its own default encoding.
        this.encoding = null;
    }

    public void setOutput(OutputStream output, String encoding) throws UnsupportedEncodingException {
        this.output = new OutputStreamWriter(output, encoding);
        this.encoding = encoding;
    }

    /**
     * The argument is unboxed, so passing null throws NullPointerException.
     */
    public void setCanonical(Boolean canonical) {
        this.canonical = canonical;
    }

    public void write(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Only a whole Document gets a declaration, so a lone Element never does, and
            // canonical mode suppresses it for every node.
            boolean declaration = node instanceof Document && !canonical;
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
            if (encoding != null) {
                transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            }
            transformer.transform(new DOMSource(node), new StreamResult(output));
            // Flushing pushes characters buffered in the OutputStreamWriter through to the stream;
            // the output is left open for the caller.
            output.flush();
        } catch (TransformerException | IOException e) {
            throw new DeliveryRuntimeException("Unable to write XML", e);
        }
    }
}
