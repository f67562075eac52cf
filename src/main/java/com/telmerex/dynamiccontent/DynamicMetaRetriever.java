/*
 * Looks up the page or binary metadata for a URL path by asking the DynamicContent singleton to
 * resolve the path. When that yields only a cached identifier, the metadata is resolved again from
 * the identifier's publication id and relative path. Both public methods go through one shared
 * private method and unwrap the typed key it returns, giving null when nothing was found.
 */
package com.telmerex.dynamiccontent;

import com.telmerex.dynamiccontent.meta.resolver.BinaryMetaDataCacheKey;
import com.telmerex.dynamiccontent.meta.resolver.MetaDataCacheKey;
import com.telmerex.dynamiccontent.meta.resolver.MetaDataIdentifier;
import com.telmerex.dynamiccontent.meta.resolver.MetaDataType;
import com.telmerex.dynamiccontent.meta.resolver.MetaResolver;
import com.telmerex.dynamiccontent.meta.resolver.MetaResolverFactory;
import com.telmerex.dynamiccontent.meta.resolver.PageMetaDataCacheKey;
import com.telmerex.meta.BinaryMeta;
import com.telmerex.meta.PageMeta;
import com.telmerex.util.timer.ActionTimer;
import com.telmerex.util.timer.ActionTimerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the Page or BinaryMeta of a requested URL.
 */
public class DynamicMetaRetriever
{
    private static final Logger LOG = LoggerFactory.getLogger(DynamicMetaRetriever.class);
    private static ActionTimerFactory actionTimerFactory = ActionTimerFactory.createActionTimer(DynamicMetaRetriever.class);

    /**
     * Returns the PageMeta of the specified URL
     *
     * @param urlPath The URL for which to retrieve the PageMeta.
     *
     * @return
     * The PageMeta or null if it could not be found.
     */
    public PageMeta getPageMetaByURL(String urlPath)
    {
        LOG.debug("Searching for pageMeta for url='{}'.", urlPath);
        // The cast relies on the resolver for PAGE_META returning this key type.
        PageMetaDataCacheKey pageMetaDataCacheKey =
                (PageMetaDataCacheKey)getMetaByURL(urlPath, MetaDataType.PAGE_META);
        return pageMetaDataCacheKey != null ? pageMetaDataCacheKey.getPageMeta() : null;
    }

    /**
     * Returns the BinaryMeta for the specified URL
     *
     * @param urlPath The URL for which to retrieve the BinaryMeta.
     *
     * @return
     * The BinaryMeta or null if it could not be found.
     */
    public BinaryMeta getBinaryMetaByURL(String urlPath)
    {
        LOG.debug("Searching for binaryMeta for url='{}'.", urlPath);
        BinaryMetaDataCacheKey binaryMetaDataCacheKey =
                (BinaryMetaDataCacheKey)getMetaByURL(urlPath, MetaDataType.BINARY_META);
        return binaryMetaDataCacheKey != null ? binaryMetaDataCacheKey.getBinaryMeta() : null;
    }

    private MetaDataCacheKey getMetaByURL(String urlPath, MetaDataType metaDataType)
    {
        MetaDataCacheKey metaInstance = null;
        // A resolver of the same type is fetched here because a cache hit inside DynamicContent
        // returns only the identifier, not the meta.
        MetaResolver<MetaDataCacheKey> metaResolver = MetaResolverFactory.getMetaResolver(metaDataType);

        ActionTimer actionTimer = actionTimerFactory.createTimer();
        actionTimer.startAction("Get Meta by URL");

        actionTimer.startAction("Resolve publication id");
        MetaDataCacheKey resolvedMetaData = DynamicContent.getInstance().getResolvedMetaDataIdentifier(urlPath, metaDataType);
        actionTimer.stopAndReportAction("Resolve publication id");

        // A MetaDataIdentifier comes from the URL cache and records only where the meta lives, so
        // the meta is looked up again by publication id and relative path; any other key type is
        // used as is.
        if(resolvedMetaData != null && resolvedMetaData instanceof MetaDataIdentifier)
        {
            actionTimer.startAction("Fetch metadata");
            metaInstance =
                    metaResolver.resolve(resolvedMetaData.getMetaDataIdentifier().getPublicationId(),
                    resolvedMetaData.getMetaDataIdentifier().getRelativePath());
            actionTimer.stopAndReportAction("Fetch metadata");
        }
        else
        {
            metaInstance = resolvedMetaData;
        }

        if(metaInstance == null)
        {
            // Null is passed on to the public methods, which return a null meta.
            LOG.debug("Could not find publication for url:{} and MataDataType:{} ", urlPath, metaDataType.name());
        }

        actionTimer.stopAndReportAction("Get Meta by URL");
        return metaInstance;
    }
}
