/*
 * Holds the metadata of one binary. The constructor stores every value once, and there are no
 * setters. The item id, publication id and variant id are not kept in fields of their own; they
 * are read from the TCDURI on each call. getObjectSize gives a size estimate for callers that work
 * through ObjectSizeProvider.
 */
package com.telmerex.storage.mapper;

import com.telmerex.meta.BinaryMeta;
import com.telmerex.meta.CustomMeta;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCDURI;

/**
 * Bean for Binary metadata. Binary metadata is metadata for images and other
 * files stored in the binary store.
 */
public class BinaryMetaImpl implements BinaryMeta, ObjectSizeProvider
{
	private int namespaceId;
	private String type;
	private TCDURI uri;
	private String path;
	private String urlPath;
	private boolean isComponent;
	private String description;
	private String structureGroupId;
	private CustomMeta customMeta;

	public BinaryMetaImpl(
		int namespaceId,
		TCDURI uri,
		String structureGroupId,
		String type,
		String path,
		String description,
		boolean isComponent,
		String urlPath,
		CustomMeta customMeta)
	{
		this.namespaceId = namespaceId;
		this.uri = uri;
		this.type = type;
		this.path = path;
		this.description = description;
		this.isComponent = isComponent;
		this.urlPath = urlPath;
		// Only structureGroupId goes through StringUtils.normalizeString; every other argument is
		// stored exactly as passed.
		this.structureGroupId = StringUtils.normalizeString(structureGroupId);
		this.customMeta = customMeta;
	}

	public BinaryMetaImpl(
		int namespaceId,
		TCDURI uri,
		String type,
		String path,
		String description,
		boolean isComponent,
		String urlPath)
	{
		// Shorter form for a binary with no structure group and no custom metadata; it passes null
		// for both to the full constructor.
		this(namespaceId, uri, null, type, path, description, isComponent, urlPath, null);
	}

	public int getObjectSize()
	{
		// Adds a fixed base to the estimated size of each of the five string fields.
		int size =
			33 +
			ObjectSize.sizeofString(type) + ObjectSize.sizeofString(path) + ObjectSize.sizeofString(urlPath)
				+ ObjectSize.sizeofString(description) + ObjectSize.sizeofString(structureGroupId) + 4;
		// uri is the only reference this method checks for null, and its own estimate is added
		// only when it is present.
		if (uri != null)
		{
			size += uri.getObjectSize();
		}
		return size;
	}

	@Override
	public String getType()
	{
		return type;
	}

	public TCDURI getURI()
	{
		return uri;
	}

	@Override
	public String getStructureGroupId()
	{
		return structureGroupId;
	}

	@Override
	public long getId()
	{
		// Reads straight from the URI, so getId, getPublicationId, getVariantId and toString all
		// need a non-null uri.
		return uri.getItemId();
	}

	@Override
	public int getPublicationId()
	{
		return uri.getPublicationId();
	}

	@Override
	public int getNamespaceId()
	{
		return namespaceId;
	}

	@Override
	public String getVariantId()
	{
		return uri.getVariantId();
	}

	@Override
	public String getPath()
	{
		return path;
	}

	@Override
	public String getURLPath()
	{
		// Falls back to path when no separate URL path was given. For example, with urlPath null
		// and path /img/a.png, this returns /img/a.png.
		if (urlPath == null)
		{
			return path;
		}
		return urlPath;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public boolean isComponent()
	{
		return isComponent;
	}

	@Override
	public String toString()
	{
		// Prints the raw urlPath field, so a missing URL path appears as null here even though
		// getURLPath would return path.
		return "[BinaryMeta " + uri.toString() + ", " + type + ", " + path + ", " + urlPath + "]";
	}

	public CustomMeta getCustomMeta()
	{
		return customMeta;
	}
}
