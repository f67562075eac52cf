/*
 * Transforms a custom metadata document with the xslt/TruncateCustomMeta.xslt classpath
 * stylesheet, leaving loading and transformation to the shared XSLT base.
 */
package com.telmerex.broker.meta.custom;

import com.telmerex.broker.StorageException;

import org.w3c.dom.Document;

public class TruncatingCustomMetaProcessor extends XSLTCustomMetaProcessor {

	private static final String TRUNCATING_XSLT = "xslt/TruncateCustomMeta.xslt";

	@Override
	public Document process(Document customMeta) throws StorageException {		
		return super.process(customMeta, TRUNCATING_XSLT);
	}

}
