package com.telmerex.broker.binaries.meta;

import com.telmerex.meta.BinaryMeta;
import com.telmerex.meta.CustomMeta;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCDURI;

/**
 * This class is an implementation of the BinaryMeta interface
 */
public class BinaryMetaImpl implements BinaryMeta, ObjectSizeProvider
{
	private String type;
	private TCDURI uri;
	private String path;
	private String urlPath;
	private boolean isComponent;
	private String description;
	private String structureGroupId;

  /**
	 * Constructor
	 * @param uri - the Binary TCDURI
	 * @param structureGroupId - the structure group id, normalized before storing
	 * @param type - the binary type
	 * @param path - the full file system path to this binary content
	 * @param urlPath - the path portion of the binary's URL (not the full URL)
	 * @param description - the descriptive text
	 * @param isComponent - whether or not this is a Component binary (or a linked)
	 */
  public BinaryMetaImpl(TCDURI uri, String structureGroupId, String type, String path, String description, boolean isComponent, String urlPath)
  {
    super();
    this.uri = uri;
    this.type = type;
    this.path = path;
   	this.description = description;
    this.isComponent = isComponent;
    this.urlPath = urlPath;
    // Only structureGroupId is normalized. The six-argument constructor passes null here.
    this.structureGroupId = StringUtils.normalizeString(structureGroupId);
  }
  
  public BinaryMetaImpl(TCDURI uri, String type, String path, String description, boolean isComponent, String urlPath)
  {
    this(uri, null, type, path, description, isComponent, urlPath);
  }

	/*
	 * @see ObjectSizeProvider#getObjectSize
	 */
	public int getObjectSize()
	{
		// The estimate starts at a fixed 33 and adds each string field. The uri size counts only
		// when uri is non-null.
		int ret = 33; // object overhead, boolean and uri pointer
		ret+= ObjectSize.sizeofString(type);
		ret+= ObjectSize.sizeofString(path);
		ret+= ObjectSize.sizeofString(urlPath);
    ret+= ObjectSize.sizeofString(description);
    ret+= ObjectSize.sizeofString(structureGroupId);
		if (uri != null)
		{
			ret+= uri.getObjectSize();
		}
		return (ret);
	}

	/*
	 *
	 * @see BinaryMeta#getType
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Returns the TCDURI By reference
	 */
	public TCDURI getURI()
	{
		return uri;
	}

  /*
   *
   * @see BinaryMeta#getStructureGroupId
   */
  public String getStructureGroupId()
  {
    return structureGroupId;
  }

  /*
	 * @see BinaryMeta#getId
	 */
	public long getId()
	{
		// The id, publication id and variant id all come from uri, so they require a non-null uri.
		return uri.getItemId();
	}

	/*
	 * @see BinaryMeta#getPublicationId
	 */
	public int getPublicationId()
	{
		return uri.getPublicationId();
	}

	/*
	 * @see BinaryMeta#getVariantId
	 */
	public String getVariantId()
	{
		return uri.getVariantId();
	}

	/*
	 * @see BinaryMeta#getPath
	 */
	public String getPath()
	{
		return path;
	}

	/*
	 * @see BinaryMeta#getURLPath
	 */
	public String getURLPath()
	{
		// A null urlPath falls back to path. For example, urlPath null and path "/img/a.gif"
		// returns "/img/a.gif".
		if (urlPath == null) return path;
		return urlPath;
	}

	/*
	 * @see BinaryMeta#getDescription
	 */
	public String getDescription()
	{
		return description;
	}

	/*
	 * @see BinaryMeta#isComponent
	 */
	public boolean isComponent()
	{
		return isComponent;
	}

	/*
   * @see BinaryMeta#getCustomMeta
   */
  public CustomMeta getCustomMeta()
  {
    // This implementation carries no custom metadata and always returns null.
    return null;
  }
  
	/*
	 * @see Object#toString
	 */
	public String toString()
	{
		// This prints the raw urlPath field, which may be null, not the getURLPath fallback.
		return ("[BinaryMeta " + uri.toString() + ", " + type + ", " + path + ", " + urlPath + "]");
	}

}
