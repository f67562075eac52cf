/*
 * Presentation for JSP content whose constructors all end at the six-argument form, which hands
 * every value to the scripted presentation base.
 */
package com.telmerex.storage.mapper.componentpresentations;

import com.telmerex.dcp.JSPComponentPresentation;

public class JSPComponentPresentationImpl extends ScriptedComponentPresentationImpl implements JSPComponentPresentation {

	/**
	 * Delegates with a null file location, so getFileLocation returns null for presentations built
	 * this way.
	 */
	public JSPComponentPresentationImpl(int namespaceId, int publicationId, int componentId, int componentTemplateId, String content) {
		this(namespaceId, publicationId, componentId, componentTemplateId, content, null);
	}

	/**
	 * The namespace id defaults to 1 here.
	 */
	public JSPComponentPresentationImpl(int publicationId, int componentId, int componentTemplateId, String content, String fileLocation) {
		this(1, publicationId, componentId, componentTemplateId, content, fileLocation);
	}

	public JSPComponentPresentationImpl(int namespaceId, int publicationId, int componentId, int componentTemplateId, String content, String fileLocation) {
		super(namespaceId, publicationId, componentId, componentTemplateId, content, fileLocation);
	}
}
