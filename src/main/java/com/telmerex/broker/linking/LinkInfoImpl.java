package com.telmerex.broker.linking;

import com.telmerex.linking.LinkInfo;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

/**
 * Implementation of LinkInfo interface.
 */
public class LinkInfoImpl implements LinkInfo, ObjectSizeProvider
{
	private int	anchor;
	
	private int publicationId;
	
	private int componentTemplatePriority;
	
	private int componentTemplateId;
	
	private int componentId;
	
	private int pageId;
	
	private String pageURL;	
	
	/**
	 * Creates new instances of type LinkInfoImpl
	 * 
	 * @param publicationId id part of the TCMURI of the publication the link belongs to
	 * @param pageId id part of the TCMURI of the page the component is rendered on
	 * @param componentId id part of the TCMURI of the component the link links to
	 * @param componentTemplateId id part of the TCMURI of the componentTemplate the link links to
	 * @param componentTemplatePriority the priority of the componentTemplate the link links to
	 * @param anchor the anchor the link links to
	 * @param pageURL the url that the page is published to
	 */
	public LinkInfoImpl(int publicationId, int pageId, int componentId, int componentTemplateId, int componentTemplatePriority, int anchor, String pageURL)
	{
		this.publicationId = publicationId;
		this.pageId = pageId;
		this.componentId = componentId;
		this.componentTemplateId = componentTemplateId;
		this.componentTemplatePriority = componentTemplatePriority;
		this.anchor = anchor;
		this.pageURL = pageURL;
	}
	
	/**
	 * default constructor, not very useful to call until all setter methods have been called
	 *
	 */
	public LinkInfoImpl()
	{
		
	}
	
	/**
	 * The fixed part is 36, plus whatever ObjectSize reckons for pageURL. A new field should be
	 * reflected here.
	 */
	public int getObjectSize()
	{
		return 36 + ObjectSize.sizeofString(pageURL);
	}
	
	public int getPublicationId()
	{
		return publicationId;
	}

	public void setPublicationId(int publicationId)
	{
		this.publicationId = publicationId;
	}

	public int getComponentTemplatePriority()
	{
		return componentTemplatePriority;
	}

	public void setComponentTemplatePriority(int componentTemplatePriority)
	{
		this.componentTemplatePriority = componentTemplatePriority;
	}

	public int getComponentTemplateId()
	{
		return componentTemplateId;
	}

	public void setComponentTemplateId(int componentTemplateId)
	{
		this.componentTemplateId = componentTemplateId;
	}

	public int getComponentId()
	{
		return componentId;
	}

	public void setComponentId(int componentId)
	{
		this.componentId = componentId;
	}

	public int getPageId()
	{
		return pageId;
	}

	public void setPageId(int pageId)
	{
		this.pageId = pageId;
	}

	public String getPageURL()
	{
		return pageURL;
	}

	public void setPageURL(String pageURL)
	{
		this.pageURL = pageURL;
	}

	public int getAnchor()
	{
		return anchor;
	}

	public void setAnchor(int anchor)
	{
		this.anchor = anchor;
	}

	/**
	 * Compares through the LinkInfo getters, so an instance can equal any LinkInfo implementation.
	 * componentTemplatePriority and pageURL are ignored: two links differing only in those are
	 * equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof LinkInfo)
		{
			LinkInfo second = (LinkInfo) o;
			if (getPublicationId() != second.getPublicationId())
			{
				return false;
			}
			if (getPageId() != second.getPageId())
			{
				return false;
			}
			if (getComponentId() != second.getComponentId())
			{
				return false;
			}
			if (getComponentTemplateId() != second.getComponentTemplateId())
			{
				return false;
			}
			if (getAnchor() != second.getAnchor())
			{
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * A plain sum, so permuted values collide. For example, anchor 0, publication 1, template 2,
	 * component 3 and page 4 give 10, and so do 4, 3, 2, 1, 0. Sums can overflow and wrap, which
	 * stays consistent with equals.
	 */
	@Override
	public int hashCode()
	{
		// only the fields compared in equals
		return anchor + publicationId + componentTemplateId + componentId + pageId;
	}
	
	@Override
	public String toString()
	{
		// pageURL is printed under the label "path".
		return "LinkInfoImpl[publicationId=" + publicationId + ";pageId=" + pageId + ";componentId=" + componentId + ";componentTemplateId=" + componentTemplateId + ";componentTemplatePriority=" + componentTemplatePriority + ";anchor=" + anchor + ";path=" + pageURL + "]";
	}
}
