/*
 * Finds a publication by looking up segments and growing prefixes of a full URL's path in storage,
 * then returns a mapping whose path is the URL with its root cut off. getPubIdFromProperty widens
 * each lookup by dropping leading segments, and normalizeRootPath decides how much of the URL to
 * cut once an id is found.
 */
package com.telmerex.dynamiccontent.publication.mappingsstrategy.impl;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.dynamiccontent.publication.PublicationMapping;
import com.telmerex.storage.Publication;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicStorageMappingsStrategy extends AbstractStorageMappingsStrategy
{
	private final static Logger LOG = LoggerFactory.getLogger(DynamicStorageMappingsStrategy.class);

	private static final Pattern SINGLE_SLASH = Pattern.compile("/");
	
	public DynamicStorageMappingsStrategy(Configuration configuration, int pathScanDepth)
	{
		super(configuration, pathScanDepth);
	}
	
	@Override
	public PublicationMapping resolvePublicationMapping(String propertyValue)
	{
    	LOG.debug("Resolving: {}", propertyValue);
		PublicationMapping pubResult = null;
		
		try
		{
			final URL fullUrl = new URL(propertyValue);
			final String path = fullUrl.getPath();
			final String[] pathParts = path.split("/");
			if (pathParts != null && pathParts.length > 0)
			{
				String pathPart = "";
				// For the path /en/x, after the leading empty segment, each step tries the bare
				// segment and then the cumulative prefix, here en, /en, x, /en/x. The first id
				// found ends the scan; if none is found the result is null.
				for (String part : pathParts)
				{
					int pubId = getPubIdFromProperty(part);
					if (pubId != -1)
					{
						String urlRootPath = normalizeRootPath(pubId, propertyValue, part);
						// The mapping's path is the URL after the computed root, and its protocol,
						// domain and port stay empty.
						pubResult = new PublicationMapping(pubId, "", "", "", fullUrl.toString().substring(urlRootPath.length()), pathScanDepth);
						break;
					}
					pathPart += part;
					pubId = getPubIdFromProperty(pathPart);
					if (pubId != -1)
					{
						String urlRootPath = normalizeRootPath(pubId, propertyValue, pathPart);
						pubResult = new PublicationMapping(pubId, "", "", "", fullUrl.toString().substring(urlRootPath.length()), pathScanDepth);
						break;
					}
					pathPart += '/';
				}
			}
		}
		catch (MalformedURLException e)
		{
			LOG.error("Malformed url: ", e);
		}
		catch (StorageException e)
		{
			LOG.error("can not get publication from property {}", propertyValue, e);
		}
		
		return pubResult;
	}

	private  String normalizeRootPath(int pubId, String fullUrl, String pubUrl)
	{
		String urlPath = fullUrl.substring(0, fullUrl.indexOf(pubUrl, fullUrl.indexOf('/', fullUrl.indexOf("//") + 2)) + pubUrl.length());
		if ("publicationUrl".equals(storagePublicationProperty))
		{
			final Publication publication = findPublicationByProperty("id", String.valueOf(pubId));
			if (publication != null)
			{
				urlPath = urlPath.replace(publication.getPublicationUrl(), "");
			}
		}

		return urlPath;
	}

	private int getPubIdFromProperty(final String propertyValue) throws StorageException
	{
		int pubId = getPublicationIdForIdentifierFromStorage(propertyValue);
		// On a miss, leading segments are stripped one at a time: for /a/b/c it tries /b/c and
		// then /c. Values that split into fewer than three parts, such as /a, get only the direct
		// lookup.
		if (pubId == -1)
		{
			final String[] pathParts = SINGLE_SLASH.split(propertyValue);
			if (pathParts != null && pathParts.length > 2)
			{
				StringBuilder toReplace = new StringBuilder("/").append(pathParts[1]);
				for (int i = 2; i < pathParts.length; i++)
				{
					String prop = propertyValue.replaceFirst(Pattern.quote(toReplace.toString()), "");
					pubId = getPublicationIdForIdentifierFromStorage(prop);
					if (pubId != -1)
					{
						break;
					}
					toReplace.append("/").append(pathParts[i]);
				}
			}
		}
		return pubId;
	}
}
