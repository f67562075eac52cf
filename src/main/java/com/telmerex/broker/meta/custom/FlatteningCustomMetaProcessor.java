/*
 * Transforms a custom metadata document with the xslt/FlattenCustomMeta.xslt classpath stylesheet,
 * leaving loading and transformation to the shared XSLT base.
 */
package com.telmerex.broker.meta.custom;

import com.telmerex.broker.StorageException;

import org.w3c.dom.Document;

public class FlatteningCustomMetaProcessor extends XSLTCustomMetaProcessor {

	private static final String FLATTENING_XSLT = "xslt/FlattenCustomMeta.xslt";

	@Override
	public Document process(Document customMeta) throws StorageException {		
		return super.process(customMeta, FLATTENING_XSLT);
	}

}
