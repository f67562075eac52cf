/*
 * Presentation for ASP content with no members beyond constructors that forward to the scripted
 * presentation base, so content, ids and file location are held and returned by the base class.
 */
package com.telmerex.storage.mapper.componentpresentations;

import com.telmerex.dcp.ASPComponentPresentation;

public class ASPComponentPresentationImpl extends ScriptedComponentPresentationImpl implements ASPComponentPresentation {
	public ASPComponentPresentationImpl(int namespaceId, int publicationId, int componentId, int templateId, String content) {
		super(namespaceId, publicationId, componentId, templateId, content);
	}

	/**
	 * Without a namespace id, this overload uses namespace 1.
	 */
	public ASPComponentPresentationImpl(int publicationId, int componentId, int templateId, String content, String fileLocation) {
		this(1, publicationId, componentId, templateId, content, fileLocation);
	}

	public ASPComponentPresentationImpl(int namespaceId, int publicationId, int componentId, int templateId, String content, String fileLocation) {
		super(namespaceId, publicationId, componentId, templateId, content, fileLocation);
	}
}
