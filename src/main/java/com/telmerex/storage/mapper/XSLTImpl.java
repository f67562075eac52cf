/*
 * Mutable holder for an XSLT stylesheet's content, the component template id it belongs to, its
 * namespace and publication ids and a last-modified value, reporting an estimated size for
 * size-aware callers.
 */
package com.telmerex.storage.mapper;

import com.telmerex.broker.xslt.XSLT;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

public class XSLTImpl implements XSLT, ObjectSizeProvider{
	private String content;
	private int componentTemplateId;
	private int namespaceId;
	private int publicationId;
	private long lastModified;

	/**
	 * Leaves every field at zero or null, to be filled through the setters.
	 */
	public XSLTImpl() { }

	/**
	 * Shorter form that fixes the namespace id at 1 before delegating to the full constructor.
	 */
	public XSLTImpl(String content, int componentTemplateId, int publicationId, long lastModified){
		this(content, componentTemplateId, 1, publicationId, lastModified);
	}

	public XSLTImpl(String content, int componentTemplateId, int namespaceId, int publicationId, long lastModified){
		this.content = content;
		this.componentTemplateId = componentTemplateId;
		this.namespaceId = namespaceId;
		this.publicationId = publicationId;
		this.lastModified = lastModified;
	}

	/**
	 * Estimate is a fixed 32 plus ObjectSize's figure for content, so it changes only with the
	 * stylesheet text.
	 */
	public int getObjectSize() {
		return 32 + ObjectSize.sizeofString(content);
	}

	@Override
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public int getComponentTemplateId() {
		return componentTemplateId;
	}

	public void setComponentTemplateId(int componentTemplateId) {
		this.componentTemplateId = componentTemplateId;
	}

	public int getNamespaceId() {
		return namespaceId;
	}

	public void setNamespaceId(int namespaceId) {
		this.namespaceId = namespaceId;
	}

	@Override
	public int getPublicationId() {
		return publicationId;
	}

	public void setPublicationId(int publicationId) {
		this.publicationId = publicationId;
	}
	
	@Override
	public long getLastModified() {
		return lastModified;
	}
	
	public void setLastModified(long timestamp) {
		this.lastModified = timestamp;
	}

}
