package com.telmerex.broker.xslt;

import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

/**
 * XSLT implementation class setting and retrieving the XSLT content and
 * meta-data.
 */
public class XSLTImpl implements XSLT, ObjectSizeProvider
{
	private String content;
	private int componentTemplateId;
	private int publicationId;
	private long lastModified;

	/**
	 * Leaves content null, both IDs 0 and lastModified 0 until the setters are called.
	 */
	public XSLTImpl()
	{
		// Nothing.
	}
	
	/**
	 * @param content The XSLT content.
	 * @param componentTemplateId The ID of the component's associated component template.
	 * @param publicationId The ID of the component's publication.
	 * @param lastModified The XSLT last modification timestamp.
	 */
	public XSLTImpl(String content, 
		            int componentTemplateId, 
		            int publicationId, 
		            long lastModified)
    {
        this.content = content;
		this.componentTemplateId = componentTemplateId;
        this.publicationId = publicationId;
        this.lastModified = lastModified;
    }
	
	public int getObjectSize()
	{
		// The fixed 28 is added to the size of the current content, so the result is worked out on
		// each call and follows any later setContent.
		return 28 + ObjectSize.sizeofString(content);
	}

	@Override
	public String getContent()
	{
		return content;
	}

	/**
	 * Sets the XSLT content.
	 * 
	 * @param content A String containing the XSLT content.
	 */
	public void setContent(String content)
	{
		// Replacing the content changes what getObjectSize reports.
		this.content = content;
	}

	@Override
	public int getComponentTemplateId()
	{
		return componentTemplateId;
	}

	/**
	 * Sets the ID of the component's associated component template.
	 * 
	 * @param templateId The ID of the component template.
	 */
	public void setComponentTemplateId(int templateId)
	{
		componentTemplateId = templateId;
	}

	@Override
	public int getPublicationId()
	{
		return publicationId;
	}

	/**
	 * Sets the ID of the component's publication.
	 * 
	 * @param publicationId The ID of the component publication.
	 */
	public void setPublicationId(int publicationId)
	{
		this.publicationId = publicationId;
	}

	@Override
	public long getLastModified()
	{
		return lastModified;
	}

	/**
	 * Sets the XSLT last modification timestamp.
	 * 
	 * @param lastModified Last modification timestamp.
	 */
	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}
}
