/*
 * Presentation for ASCX content that adds no state or behavior of its own, only constructors that
 * forward to the scripted presentation base; every constructor leaves the dynamic flag false.
 */
package com.telmerex.storage.mapper.componentpresentations;

import com.telmerex.dcp.ASCXComponentPresentation;

public class ASCXComponentPresentationImpl extends ScriptedComponentPresentationImpl implements ASCXComponentPresentation {
	public ASCXComponentPresentationImpl(int namespaceId, int publicationId, int componentId, int templateId, String content) {
		super(namespaceId, publicationId, componentId, templateId, content);
	}

	/**
	 * Fixes the namespace id at 1 when the caller gives only a file location.
	 */
	public ASCXComponentPresentationImpl(int publicationId, int componentId, int templateId, String content, String fileLocation) {
		this(1, publicationId, componentId, templateId, content, fileLocation);
	}

	public ASCXComponentPresentationImpl(int namespaceId, int publicationId, int componentId, int templateId, String content, String fileLocation) {
		super(namespaceId, publicationId, componentId, templateId, content, fileLocation);
	}
}
