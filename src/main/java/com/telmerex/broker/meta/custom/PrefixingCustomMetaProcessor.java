/*
 * Transforms a custom metadata document with the xslt/PrefixCustomMeta.xslt classpath stylesheet,
 * leaving loading and transformation to the shared XSLT base.
 */
package com.telmerex.broker.meta.custom;

import com.telmerex.broker.StorageException;

import org.w3c.dom.Document;

public class PrefixingCustomMetaProcessor extends XSLTCustomMetaProcessor {

	private static final String PREFIXING_XSLT = "xslt/PrefixCustomMeta.xslt";

	@Override
	public Document process(Document customMeta) throws StorageException {		
		return super.process(customMeta, PREFIXING_XSLT);
	}

}
