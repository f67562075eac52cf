/*
 * Transforms a custom metadata document with the xslt/FlattenCustomMetaEmbeddedSchemas.xslt
 * classpath stylesheet, leaving loading and transformation to the shared XSLT base.
 */
package com.telmerex.broker.meta.custom;

import com.telmerex.broker.StorageException;

import org.w3c.dom.Document;

public class FlatteningCustomMetaEmbeddedFieldsProcessor extends XSLTCustomMetaProcessor {

	private static final String FLATTENING_XSLT = "xslt/FlattenCustomMetaEmbeddedSchemas.xslt";

	@Override
	public Document process(Document customMeta) throws StorageException {		
		return super.process(customMeta, FLATTENING_XSLT);
	}

}
