/*
 * Shared base for script-based presentations that only forwards its two constructor forms to the
 * generic presentation, adding no fields or methods.
 */
package com.telmerex.storage.mapper.componentpresentations;

public class ScriptedComponentPresentationImpl extends ComponentPresentationImpl {
	/**
	 * The five-argument form leaves the file location null.
	 */
	public ScriptedComponentPresentationImpl(int namespaceId, int publicationId, int componentId, int templateId, String content) {
		super(namespaceId, publicationId, componentId, templateId, content);
	}
	
	public ScriptedComponentPresentationImpl(int namespaceId, int publicationId, int componentId, int templateId, String content, String fileLocation) {
		super(namespaceId, publicationId, componentId, templateId, content, fileLocation);
	}
}
