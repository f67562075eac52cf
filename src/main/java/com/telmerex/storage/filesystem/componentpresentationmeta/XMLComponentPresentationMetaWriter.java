/*
 * Builds an in-memory DOM Document from a ComponentPresentationMeta, in the layout that the reader
 * parses back, and does not write anything to disk. Its single root element,
 * component-presentation-meta, holds a component element and a component-template element.
 */
package com.telmerex.storage.filesystem.componentpresentationmeta;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.util.StringUtils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLComponentPresentationMetaWriter {

    private static final Logger LOG = LoggerFactory.getLogger(XMLComponentPresentationMetaWriter.class);
    public static Document getAsDocument(ComponentPresentationMeta templateMeta) throws StorageException {
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = db.newDocument();
			Element root = document.createElement("component-presentation-meta");
			Element component = document.createElement("component");
			// Ids are written as decimal text by concatenation with an empty string, and the
			// reader parses them back with Integer.parseInt.
			component.setAttribute("id", "" + templateMeta.getComponentId());
			root.appendChild(component);

            Element componentTemplate = document.createElement("component-template");
            componentTemplate.setAttribute("id",""+templateMeta.getTemplateId());
            TemplateMeta tm = templateMeta.getTemplateMeta();
            // Priority and output format come only from the attached TemplateMeta. Without one, an
            // error is logged and the element has neither attribute. A null output format would be
            // written as the text "null".
            if (tm != null) {     
                componentTemplate.setAttribute("priority",""+tm.getPriority());
                componentTemplate.setAttribute("output-format",""+tm.getOutputFormat());
            } else {
                LOG.error("No template meta.");
            }
            // An empty encoding is omitted, and the reader maps an absent encoding to null.
            if(StringUtils.isNotEmpty(templateMeta.getEncoding())) {
              componentTemplate.setAttribute("encoding", templateMeta.getEncoding());
            }      
            root.appendChild(componentTemplate);
			document.appendChild(root);
			return document;
		} catch (ParserConfigurationException e) {
			// Parser configuration failures are rethrown as StorageException with the same
			// message.
			throw new StorageException(e.getMessage(), e);
		}

	}

}
