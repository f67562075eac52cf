/*
 * Renders XML component presentations and XML query results to strings by running them through the
 * XSLT stylesheet stored for a publication and component template. The public overloads parse URIs
 * or load content through DAOs, and all of them funnel into applyTransformation. That method gets
 * a Transformer from getTransformer, then sets its parameters and transforms while holding a lock
 * on that transformer. The DAOs and cache handles for each publication live in
 * PublicationConfiguration objects, kept in a map by publication id. Compiled transformers and
 * transformation results are cached when the DAOs are cache-backed. The page id passed to
 * initPageURI is kept in a field for the overloads that take no page id. Every failure these
 * methods catch is logged and turns into an empty string.
 */
package com.telmerex.web;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.URIResolver;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.dcp.XMLComponentPresentation;
import com.telmerex.dcp.filters.query.XMLQueryResult;
import com.telmerex.jni.web.IXSLTProcessor;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.caching.CachedBaseDAO;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.dao.XSLTDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;
import com.telmerex.util.TCMURI;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XSLTProcessor implements IXSLTProcessor
{
    private static final Logger log = LoggerFactory.getLogger(XSLTProcessor.class);

    /**
     * Configurations are keyed by publication id and are filled lazily by
     * getPublicationConfigurationForPublication.
     */
    private Map<Integer, PublicationConfiguration> publicationConfigurations = new HashMap<Integer, PublicationConfiguration>();

    /**
     * Handed to every new PublicationConfiguration. When it is false, neither transformers nor
     * results are cached.
     */
    private final boolean canHaveCaching;

    // Item id of the current page, also used for the pageId and pageURI parameters in the XSLT.
    private int pageId = 0;

    public XSLTProcessor()
    {
        CacheFactory objectCache = CacheFactory.getInstance();
        if (objectCache.isEnabled())
        {
            canHaveCaching = true;
        }
        else
        {
            canHaveCaching = true;
        }
    }

    /**
     * Stores the item id of the given page URI for the overloads that take no page id. A null URI
     * leaves the previous id in place, while an unparsable URI resets it to 0.
     */
    public void initPageURI(String pageURI)
    {
        log.debug("XSLTProcessor::initPageURI " + pageURI);
        if (pageURI != null)
        {
            try
            {
                TCMURI uri = new TCMURI(pageURI);
                pageId = uri.getItemId();
            }
            catch (ParseException e)
            {
                log.warn("Could not determine pageId from URI " + pageURI);
                pageId = 0;
            }
        }
    }

    /**
     * Takes the publication, template and component ids from the presentation itself. The given
     * page id is used both as a transformer parameter and as part of the result cache key.
     */
    public String getString(XMLComponentPresentation cp, int pageId)
    {
        StringReader xmlReader = new StringReader(cp.getContent());
        return applyTransformation(cp.getPublicationId(), cp.getComponentTemplateId(), cp.getComponentId(), pageId, new StreamSource(xmlReader));
    }

    /**
     * The URL is not read; the page id stored by initPageURI is used instead.
     */
    public String getString(XMLComponentPresentation componentPresentation, URL url)
    {
        return getString(componentPresentation, this.pageId);
    }

    /**
     * Both strings must parse as TCM URIs. The publication id comes from the component URI, and
     * only the item id of the template URI is used. For example, a component URI with publication
     * 5 and item 7 plus a template with item 20 leads to getString(5, 7, 20).
     */
    public String getString(String componentURIString, String templateURIString)
    {
        try
        {
            TCMURI componentURI = new TCMURI(componentURIString);
            TCMURI templateURI = new TCMURI(templateURIString);
            return this.getString(componentURI.getPublicationId(), componentURI.getItemId(), templateURI.getItemId());
        }
        catch (ParseException e)
        {
            log.error("Could not parse URIs " + componentURIString + ", " + templateURIString + " when applying transformation", e);
            return "";
        }
    }

    /**
     * Loads the stored XML presentation through the publication's DAO and reads its metadata for
     * the encoding. It then maps the stored form to an XMLComponentPresentation and transforms it
     * with the page id stored by initPageURI.
     */
    public String getString(int publicationId, int componentId, int componentTemplateId)
    {
        try
        {
            PublicationConfiguration pc = getPublicationConfigurationForPublication(publicationId);
            ComponentPresentation componentPresentationNew = pc.getCpDAO().getComponentPresentation(publicationId, componentId, componentTemplateId, ComponentPresentationTypeEnum.XML);
            ComponentPresentationMeta cpMeta = pc.getCpMetaDAO().findByPrimaryKey(publicationId, componentId, componentTemplateId);
            // Missing metadata is allowed; the mapper then receives a null encoding.
            String encoding = (cpMeta == null) ? null : cpMeta.getEncoding();
            XMLComponentPresentation componentPresentation = (XMLComponentPresentation)MapperFactory.mapComponentPresentation(encoding, componentPresentationNew, ComponentPresentationTypeEnum.XML, null);

            // If no presentation is stored for this component and template, the method returns an
            // empty string before doing any cache work.
            if (componentPresentation == null)
            {
                return "";
            }
            else if (pc.isTransformerResultCaching())
            {
                // Builds the same four-part key that applyTransformation uses for the result, here
                // with the stored page id. The result entry is tied to the presentation key
                // (publication, component, template) under the storage ComponentPresentation name.
                // This dependency is registered before applyTransformation puts the result into
                // the cache.
                Serializable transformerResultsKey = KeyGenerator.createKey(componentPresentation.getPublicationId(), componentPresentation.getComponentId(),
                        componentPresentation.getComponentTemplateId(), pageId);
                pc.getTransformerResultsCache().addDependency(transformerResultsKey, "com.telmerex.storage.ComponentPresentation", createKey(componentPresentation));
            }
            if (componentPresentation == null)
            {
                log.info("Could not find an XMLComponentPresentation for component " + componentId + " and template " + componentTemplateId);
                return "";
            }
            else
            {
                return getString(componentPresentation, pageId);
            }
        }
        catch (StorageException e)
        {
            // A storage failure from any of these DAO calls is logged and yields an empty string.
            log.error("Error getting XMLComponentPresentation for transform", e);
            return "";
        }
    }

    /**
     * A query result has no component, so 0 is passed as the component id; with that id,
     * applyTransformation neither reads nor writes the result cache. A null result or a null
     * transform source gives an empty string.
     */
    public String getString(XMLQueryResult input, int publicationId, int componentTemplateId)
    {
        if (input == null || input.getXMLTransformSource() == null)
        {
            return "";
        }
        else
        {
            return applyTransformation(publicationId, componentTemplateId, 0, pageId, input.getXMLTransformSource());
        }
    }

    /**
     * The publication id is taken from the item id of the publication URI, and the template id
     * from the item id of the template URI.
     */
    public String getString(XMLQueryResult input, String publicationURIString, String templateURIString)
    {
        try
        {
            TCMURI publicationURI = new TCMURI(publicationURIString);
            TCMURI templateURI = new TCMURI(templateURIString);
            return this.getString(input, publicationURI.getItemId(), templateURI.getItemId());
        }
        catch (ParseException e)
        {
            log.error("Could not parse URI", e);
            return "";
        }
    }

    /**
     * Returns the cached result if result caching applies and an entry exists. Otherwise it
     * transforms into a string and, if caching applies, stores the result. For publication 5,
     * template 20, component 7 and page 3, the result key is built from (5, 7, 20, 3) and the
     * transformer key from (5, 20).
     */
    private String applyTransformation(int publicationId, int componentTemplateId, int componentId, int pageId, Source transformSource)
    {
        String transformResults = null;
        Serializable transformerResultsKey = null;
        PublicationConfiguration pc = getPublicationConfigurationForPublication(publicationId);
        // the result of a query, with no component, is not cached: its key would not tell queries apart
        boolean cacheResults = pc.isTransformerResultCaching() && componentId != 0;
        if (cacheResults)
        {
            transformerResultsKey = KeyGenerator.createKey(publicationId, componentId, componentTemplateId, pageId);
            transformResults = (String)pc.getTransformerResultsCache().get(transformerResultsKey);
        }
        // Both a cache miss and the no-caching case take this path, because transformResults is
        // still null in each.
        if (transformResults == null)
        {
            StringWriter result = new StringWriter();
            try
            {
                Transformer transformer = getTransformer(publicationId, componentTemplateId);
                if (transformer == null)
                {
                    // When no XSLT exists for this publication and template, the method returns an
                    // empty string and caches nothing.
                    return "";
                }
                else
                {
                    // The Transformer may come from the shared transformer cache, and its
                    // parameters are state held on that instance. Setting them and transforming
                    // must therefore happen under one lock; otherwise another thread could change
                    // the parameters between the two steps.
                    synchronized (transformer)
                    {
                        setParameters(transformer, publicationId, pageId, componentId, componentTemplateId);
                        transformer.transform(transformSource, new StreamResult(result));
                    }
                }
            }
            catch (TransformerException e)
            {
                // Every error returns before the result is stored, so a failed transformation is
                // never written to the cache.
                log.error("Could not perform XSLT transformation", e);
                return "";
            }
            catch (StorageException e)
            {
                log.error("Could not find an XSLT stylesheet to use in transformation", e);
                return "";
            }
            transformResults = result.toString();
            if (cacheResults)
            {
                // Links the result entry to the key of the transformer that produced it, under the
                // Transformer cache name.
                pc.getTransformerResultsCache().put(transformerResultsKey, transformResults);
                Serializable transformerKey = KeyGenerator.createKey(publicationId, componentTemplateId);
                pc.getTransformerResultsCache().addDependency(transformerResultsKey, "com_telmerex_Transformer", transformerKey);
            }
        }
        return transformResults;
    }

    /**
     * Reads the XSLT record on every call, even when caching is on. If the record is gone, any
     * cached transformer for the key is removed and null is returned, so a deleted stylesheet
     * stops being applied.
     */
    public Transformer getTransformer(int publicationId, int componentTemplateId) throws TransformerException, StorageException
    {
        PublicationConfiguration pc = getPublicationConfigurationForPublication(publicationId);
        XSLTContent xslt = pc.getXsltDAO().findByPrimaryKey(publicationId, componentTemplateId);
        Serializable tranformerKey = null;
        Transformer transformer = null;

        if (pc.isTransformerCaching())
        {
            tranformerKey = KeyGenerator.createKey(publicationId, componentTemplateId);
            if (xslt == null)
            {
                pc.getTransformerCache().remove(tranformerKey);
                log.debug("Removed Transformer from cache for publicationId=" + publicationId + " and templateId=" + componentTemplateId + " because the XSLT is unavailable");
                return null;
            }
            transformer = (Transformer)pc.getTransformerCache().get(tranformerKey);
        }
        // Reached on a cache miss or when transformer caching is off; compiles a new Transformer
        // from the stylesheet text.
        if (transformer == null)
        {
            if (xslt == null)
            {
                log.debug("No XSLT available for publicationId=" + publicationId + " and templateId=" + componentTemplateId);
                return null;
            }
            String xsltContent = xslt.getContent();
            // Empty stylesheet text gives the JAXP identity transformer, which copies the input
            // XML to the output unchanged.
            if (xsltContent == null || xsltContent.length() <= 0)
            {
                log.debug("No dynamic template available (probably XML Fragment), using identity transformer");
                transformer = TransformerFactory.newInstance().newTransformer();
            }
            else
            {
                StringReader xsltReader = new StringReader(xsltContent);
                transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xsltReader));
            }
            // Caches the new transformer under (publication, template) and links that entry to the
            // same key under the storage XSLT name.
            if (pc.isTransformerCaching())
            {
                pc.getTransformerCache().put(tranformerKey, transformer);
                pc.getTransformerCache().addDependency(tranformerKey, "com.telmerex.storage.XSLT", tranformerKey);
                log.info("Created a new Transformer and inserted into the cache for publicationId=" + publicationId + " and templateId=" + componentTemplateId);
            }
        }

        return transformer;
    }

    /**
     * Every value is passed to the stylesheet as a string. The values stay set on the transformer
     * instance, so callers hold the transformer's lock while this runs. Being protected, the
     * method can be overridden.
     */
    protected void setParameters(Transformer transformer, int publicationId, int pageId, int componentId, int componentTemplateId)
    {
        // pass variables to transformer...
        transformer.setParameter("publicationId", "" + publicationId);
        transformer.setParameter("pageId", "" + pageId);
        transformer.setParameter("componentId", "" + componentId);
        transformer.setParameter("componentTemplateId", "" + componentTemplateId);
        // Each of the four URI parameters is built from the publication id and the matching item
        // id.
        transformer.setParameter("publicationURI", new TCMURI(0, publicationId, 1, 0).toString());
        transformer.setParameter("pageURI", new TCMURI(publicationId, pageId, 64, 0).toString());
        transformer.setParameter("componentURI", new TCMURI(publicationId, componentId, 16, 0).toString());
        transformer.setParameter("componentTemplateURI", new TCMURI(publicationId, componentTemplateId, 32, 0).toString());

        // Resolves URIs referenced from the XSLT within this publication
        transformer.setURIResolver(new URIResolver(publicationId));
    }

    /**
     * Key of a presentation by publication, component and template; it is the dependency target
     * registered in getString(int, int, int).
     */
    private static Serializable createKey(com.telmerex.dcp.ComponentPresentation componentPresentation)
    {
        return KeyGenerator.createKey(componentPresentation.getPublicationId(), componentPresentation.getComponentId(), componentPresentation.getComponentTemplateId());
    }

    /**
     * Returns the stored configuration for the publication, or builds a new one. A configuration
     * is stored only if both its presentation DAO and its XSLT DAO exist. Otherwise a new
     * configuration is built, and its DAO lookups retried, on every call.
     */
    private PublicationConfiguration getPublicationConfigurationForPublication(int publicationId)
    {
        PublicationConfiguration alreadyFoundConfig = this.publicationConfigurations.get(publicationId);
        if (alreadyFoundConfig != null)
        {
            return alreadyFoundConfig;
        }
        PublicationConfiguration pc = new PublicationConfiguration(publicationId, canHaveCaching);
        if (pc.getCpDAO() != null && pc.getXsltDAO() != null)
        {
            this.publicationConfigurations.put(publicationId, pc);
        }
        return pc;
    }

    /**
     * Holds the DAOs and caches of one publication. Transformer caching needs caching to be
     * allowed and a cache-backed XSLT DAO. Result caching also needs a cache-backed presentation
     * DAO, so result caching is never on without transformer caching.
     */
    private static class PublicationConfiguration
    {
        private ComponentPresentationDAO cpDAO;
        private ComponentPresentationMetaDAO cpMetaDAO;
        private XSLTDAO xsltDAO;
        private final boolean transformerCaching;
        private final boolean transformerResultCaching;
        private final Cache transformerCache;
        private final Cache transformerResultsCache;

        PublicationConfiguration(int publicationId, boolean canHaveChaching)
        {
            try
            {
                this.cpDAO = (ComponentPresentationDAO)StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION, ComponentPresentationTypeEnum.XML
                        .getExtension());
                this.cpMetaDAO = (ComponentPresentationMetaDAO)StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META);
            }
            catch (StorageException e)
            {
                // A failure of either lookup in this block leaves both cpDAO and cpMetaDAO null. A
                // null cpDAO keeps the configuration out of the processor's map.
                log.error("Could not create required ComponentPresentationDAO object for XSLT transformation for pulication " + publicationId, e);
                this.cpDAO = null;
            }
            try
            {
                this.xsltDAO = (XSLTDAO)StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.XSLT);
            }
            catch (StorageException e)
            {
                log.error("Could not create required XSLTDAO object for XSLT transformation for pulication " + publicationId, e);
                this.xsltDAO = null;
            }

            // Each branch assigns all four final caching fields, as the compiler requires.
            if (canHaveChaching)
            {
                CacheFactory objectCache = CacheFactory.getInstance();
                // instanceof is false for null, so a failed XSLT DAO lookup turns off both caches.
                if (this.xsltDAO instanceof CachedBaseDAO)
                {
                    transformerCache = objectCache.getCache("com_telmerex_Transformer");
                    this.transformerCaching = true;
                    // A failed or uncached presentation DAO turns off only result caching;
                    // transformer caching stays on.
                    if (this.cpDAO instanceof CachedBaseDAO)
                    {
                        transformerResultsCache = objectCache.getCache("com_telmerex_TransformerResults");
                        this.transformerResultCaching = true;
                    }
                    else
                    {
                        transformerResultsCache = null;
                        this.transformerResultCaching = false;
                        log.warn("Object cache enabled but componentPresentation dao object not in CacheBindings, Transformer results caching not enabled");
                    }
                }
                else
                {
                    transformerCache = null;
                    this.transformerCaching = false;
                    this.transformerResultsCache = null;
                    this.transformerResultCaching = false;
                    log.warn("Object cache enabled but XSLTDAO object not in CacheBindings, Transformer and Transformer result caching not enabled");
                }
            }
            else
            {
                this.transformerCaching = false;
                this.transformerCache = null;
                this.transformerResultCaching = false;
                this.transformerResultsCache = null;
            }
        }

        ComponentPresentationDAO getCpDAO()
        {
            return cpDAO;
        }

        ComponentPresentationMetaDAO getCpMetaDAO()
        {
            return cpMetaDAO;
        }

        XSLTDAO getXsltDAO()
        {
            return xsltDAO;
        }

        boolean isTransformerCaching()
        {
            return transformerCaching;
        }

        boolean isTransformerResultCaching()
        {
            return transformerResultCaching;
        }

        Cache getTransformerCache()
        {
            return transformerCache;
        }

        Cache getTransformerResultsCache()
        {
            return transformerResultsCache;
        }
    }
}
