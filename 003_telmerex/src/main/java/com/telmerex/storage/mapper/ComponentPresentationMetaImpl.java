/*
 * Mutable bean for the metadata of one rendered component presentation, holding its ids, template
 * priority, content type and encoding. equals compares this object with any
 * ComponentPresentationMeta through its getters. hashCode combines the same fields that equals
 * compares, so equal objects get equal hashes. getObjectSize gives a rough size estimate for
 * ObjectSizeProvider callers.
 */
package com.telmerex.storage.mapper;

import com.telmerex.meta.ComponentPresentationMeta;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

/**
 * Bean for component presentation metadata. Component presentation metadata
 * is metadata for the binary publish content of a components that where rendered.
 */
public class ComponentPresentationMetaImpl implements ComponentPresentationMeta, ObjectSizeProvider
{
	private String contentType;
	private int templatePriority;
	private int templateId;
	private int componentId;
	private int namespaceId;
	private int publicationId;
	private String encoding;

	public ComponentPresentationMetaImpl(
		int namespaceId,
		int publicationId,
		int componentId,
		int templateId,
		int templatePriority,
		String contentType,
		String encoding)
	{
		this.namespaceId = namespaceId;
		this.publicationId = publicationId;
		this.componentId = componentId;
		this.templateId = templateId;
		this.templatePriority = templatePriority;
		this.contentType = contentType;
		this.encoding = encoding;
	}

	public int getObjectSize()
	{
		// Fixed base plus the size of contentType, which is the only string this estimate counts.
		return 32 + ObjectSize.sizeofString(contentType);
	}

	@Override
	public String getContentType()
	{
		return contentType;
	}

	/**
	 * contentType, the ids and the priority all take part in equals and hashCode. Changing one of
	 * them while the object is held in a hash-based collection leaves it filed under its old hash.
	 */
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	@Override
	public int getTemplatePriority()
	{
		return templatePriority;
	}

	public void setTemplatePriority(int templatePriority)
	{
		this.templatePriority = templatePriority;
	}

	@Override
	public int getTemplateId()
	{
		return templateId;
	}

	public void setTemplateId(int templateId)
	{
		this.templateId = templateId;
	}

	@Override
	public int getComponentId()
	{
		return componentId;
	}

	public void setComponentId(int componentId)
	{
		this.componentId = componentId;
	}

	@Override
	public int getPublicationId()
	{
		return publicationId;
	}

	@Override
	public int getNamespaceId()
	{
		return namespaceId;
	}

	public void setNamespaceId(int namespaceId)
	{
		this.namespaceId = namespaceId;
	}

	public void setPublicationId(int publicationId)
	{
		this.publicationId = publicationId;
	}

	@Override
	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		// Any ComponentPresentationMeta implementation can compare equal to this one, because
		// every check below goes through the interface getters.
		if (!(o instanceof ComponentPresentationMeta))
			return false;

		ComponentPresentationMeta componentPresentationMeta = (ComponentPresentationMeta) o;

		if (getComponentId() != componentPresentationMeta.getComponentId())
			return false;
		if (getPublicationId() != componentPresentationMeta.getPublicationId())
			return false;
		if (getTemplateId() != componentPresentationMeta.getTemplateId())
			return false;
		if (getNamespaceId() != componentPresentationMeta.getNamespaceId())
			return false;
		if (getTemplatePriority() != componentPresentationMeta.getTemplatePriority())
			return false;
		// Null-aware comparison: two null content types match, but null against a value does not.
		// encoding takes no part in equality.
		if (getContentType() != null ? !getContentType().equals(
			componentPresentationMeta.getContentType()) : componentPresentationMeta.getContentType() != null)
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Starts from the contentType hash (0 when null), then for each int field multiplies by 29
		// and adds that field. Example: null contentType, priority 1 and all ids 0 give 1, 29,
		// 841, 24389 and finally 707281.
		int result = getContentType() != null ? getContentType().hashCode() : 0;
		result = 29 * result + getTemplatePriority();
		result = 29 * result + getTemplateId();
		result = 29 * result + getComponentId();
		result = 29 * result + getPublicationId();
		result = 29 * result + getNamespaceId();
		return result;
	}
}
