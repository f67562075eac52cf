package com.telmerex.broker.pages.meta;

import com.telmerex.broker.HomeFactory;
import com.telmerex.broker.StorageException;
import com.telmerex.broker.componentpresentations.meta.ComponentPresentationMetaHome;
import com.telmerex.broker.componentpresentations.meta.ComponentPresentationMetaImpl;
import com.telmerex.broker.linking.LinkInfoHome;
import com.telmerex.broker.meta.ItemImpl;
import com.telmerex.linking.LinkInfo;
import com.telmerex.meta.ComponentPresentationMeta;
import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.PageMeta;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/*
 * PageMetaImpl implements a PageMeta object in the Broker DB. The data hosted
 * by this object is sufficient to support runtime access of pages only (both
 * composite and basic pages) as it contains a reference path to the physical
 * page file on disk as well as embedded metadata (including Strings).
 */
public class PageMetaImpl extends ItemImpl implements PageMeta, ObjectSizeProvider
{   
    private String path;
    private String urlPath;
    private String structureGroup;
    private int templateId;
    /**
     * This field stays null until getComponentPresentationMetas first runs. Null means "not loaded
     * yet"; an empty list means "loaded, and the page has no links".
     */
    private List componentPresentationMetas = null;
    private CustomMeta customMeta;
    
    /**
     * Default Constructor. Prepares a PageMeta object for use.
     */
    public PageMetaImpl()
    {
        // After this constructor, templateId is 0 and path, urlPath, structureGroup and customMeta
        // are null until they are set.
        super();
    }
    
    /**
     * Constructs a new PageMeta object with the specified parameters.
     * 
     * @param pageId the numeric identifier of the page
     * @param publicationId the numeric identifier of the publication
     * @param creationDate the creation date of the page
     * @param modificationDate the modification date of the page
     * @param initialPublicationDate the initial publication date of the page
     * @param lastPublicationDate the last publication date of the page
     * @param customMeta the custom meta data associated with the page
     */
    public PageMetaImpl(int pageId, int publicationId, Date creationDate, Date modificationDate,
                        Date initialPublicationDate, Date lastPublicationDate, CustomMeta customMeta)
    {
        setId(pageId);
        setPublicationId(publicationId);
        setCreationDate(creationDate);
        setModificationDate(modificationDate);
        setInitialPublicationDate(initialPublicationDate);
        setLastPublicationDate(lastPublicationDate);
        setCustomMeta(customMeta);
    }
    
    /**
     * Constructs a new PageMeta object with the specified parameters.
     * 
     * @param pageId the numeric identifier of the page
     * @param publicationId the numeric identifier of the publication
     * @param creationDate the creation date of the page
     * @param modificationDate the modification date of the page
     * @param initialPublicationDate the initial publication date of the page
     * @param lastPublicationDate the last publication date of the page
     * @param urlPath the url path of the page
     * @param customMeta the custom meta data associated with the page     
     */
    public PageMetaImpl(int pageId, int publicationId, Date creationDate, Date modificationDate,
                        Date initialPublicationDate, Date lastPublicationDate,
                        String urlPath, CustomMeta customMeta)
    {
        // Each wider constructor first chains to the next narrower one and then sets its own extra
        // field. All of them therefore share one set of id, publication, date and custom meta
        // assignments.
        this(pageId, publicationId, creationDate, modificationDate,
            initialPublicationDate, lastPublicationDate, customMeta);
        
        setURLPath(urlPath);        
    }
    
    /**
     * Constructs a new PageMeta object with the specified parameters.
     * 
     * @param pageId the numeric identifier of the page
     * @param publicationId the numeric identifier of the publication
     * @param creationDate the creation date of the page
     * @param modificationDate the modification date of the page
     * @param initialPublicationDate the initial publication date of the page
     * @param lastPublicationDate the last publication date of the page
     * @param title the title of the page
     * @param urlPath the url path of the page
     * @param customMeta the custom meta data associated with the page
     */
    public PageMetaImpl(int pageId, int publicationId, Date creationDate, Date modificationDate,
                        Date initialPublicationDate, Date lastPublicationDate,
                        String title, String urlPath, CustomMeta customMeta)
    {
        this(pageId, publicationId, creationDate, modificationDate,
            initialPublicationDate, lastPublicationDate, urlPath, customMeta);
        
        setTitle(title);            
    }
    
    /**
     * Constructor for use when reading objects back out from the storage 
     * system.
     *
     * @param pageId the numeric identifier of the page
     * @param publicationId the numeric identifier of the publication     
     * @param creationDate the creation date of the page
     * @param modificationDate the modification date of the page
     * @param initialPublicationDate the initial publication date of the page
     * @param lastPublicationDate the last publication date of the page     
     * @param title the title of the page
     * @param urlPath the url path of the page
     * @param customMeta the custom meta data associated with the page
     * @param structureGroup the structure group of the page
     */
    public PageMetaImpl(int pageId, int publicationId, Date creationDate,
                        Date modificationDate, Date initialPublicationDate,
                        Date lastPublicationDate, String title,
                        String urlPath, CustomMeta customMeta, String structureGroup)
    {
        this(pageId, publicationId, creationDate, modificationDate,
            initialPublicationDate, lastPublicationDate, title, urlPath, customMeta);
        // structureGroup has no setter, so this constructor is the only place it gets a value;
        // every other constructor leaves it null.
        this.structureGroup = structureGroup;
    }
    
    /**
     * Gets the in memory size of this object.
     * 
     * @return the in memory size of this object
     */
    @Override
    public int getObjectSize()
    {
        int size = super.getObjectSize();
        // Only path and urlPath are measured as strings. The fixed 20 is added every time on top
        // of the base item size, and structureGroup and templateId add nothing beyond it.
        size += 20 + ObjectSize.sizeofString(path) + ObjectSize.sizeofString(urlPath);
        
        // Custom metadata is optional, so its size counts only when it is present.
        if (customMeta != null)
            size += customMeta.getObjectSize();
        
        return size;
    }
    
    /**
     * Gets the path of the referenced page.
     * 
     * @return the path
     */
    public String getPath()
    {
        return path;        
    }
    
    /**
     * Sets the path of the referenced page.
     * 
     * @param path the path of the referenced page
     */
    public void setPath(String path)
    {
        this.path = path;
    }
    
    /**
     * Gets the template id of the page.
     * 
     * @return the template id
     */
    public int getTemplateId() 
    {
        return templateId;
    }

    /**
     * Sets the template id of the page.
     * 
     * @param templateId the template id
     */
    public void setTemplateId(int templateId) 
    {
        this.templateId = templateId;
    }
    
    /**
     * Sets the url path of the page.
     * 
     * @param urlPath the url path of the page
     */
    public void setURLPath(String urlPath)
    {
        this.urlPath = urlPath;
    }

    /**
     * Gets the url path of the page.
     * 
     * @return the urlPath URL the frontend will use to access the page.
     */
    public String getURLPath()
    {        
        // When no URL path is set, the file path is returned instead. Only null triggers this
        // fallback; an empty urlPath is returned as it is.
        if (urlPath == null)
        {
            return path;
        }
        else
        {
            return urlPath;
        }        
    }
    
    /**
     * Gets all the component presentation meta data associated with the page.
     * 
     * @return the component presentation meta data associated with the page
     * @throws StorageException if there is an error in the storage medium
     */
    public List<ComponentPresentationMeta> getComponentPresentationMetas() throws StorageException
    { 
        // The list is loaded on the first call and cached on this instance. Later calls return the
        // same entries without reading storage again, so changes stored after the first call are
        // not seen through this object.
        if(componentPresentationMetas == null)
        {
            LinkInfoHome linkInfoHome = (LinkInfoHome)HomeFactory.findHome(52776558133312L);
            List<LinkInfo> linkInfos = linkInfoHome.findByPage(getPublicationId(), getId());
    
            // The list is sized to the link count because the loop adds exactly one entry per link
            // info, including links with no stored metadata.
            componentPresentationMetas = new ArrayList<ComponentPresentationMeta>(linkInfos.size());
            ComponentPresentationMetaHome cpMetaHome = (ComponentPresentationMetaHome)HomeFactory.findHome(73014444080L);
            
            for(int i = 0; i < linkInfos.size(); i++)
            {            
                LinkInfo linkInfo = linkInfos.get(i);                                    
                ComponentPresentationMeta cpMeta = cpMetaHome.findByPrimaryKey(getPublicationId(), linkInfo.getComponentId(), linkInfo.getComponentTemplateId());
                
                // A link can point at a component presentation with no stored metadata. Instead of
                // dropping that link, an entry is built from the link's publication, component id,
                // template id and priority, with null as the last argument. So the list always has
                // exactly one entry per link info, in link order.
                if(cpMeta == null)
                {
                    cpMeta = new ComponentPresentationMetaImpl(getPublicationId(), linkInfo.getComponentId(), linkInfo.getComponentTemplateId(), linkInfo.getComponentTemplatePriority(), null);
                }
                             
                componentPresentationMetas.add(cpMeta);                                                
            }
        }
        // Callers get a read-only view, so add or remove on it throws
        // UnsupportedOperationException. The cached list itself is only filled in above.
        return Collections.unmodifiableList(componentPresentationMetas);
    }
    
    /**
     * Gets the custom meta data associated with the page.
     * 
     * @return the custom meta data associated with the page
     */
    public CustomMeta getCustomMeta()
    {
        return customMeta;
    }
    
    /**
     * Sets the custom meta data associated with the page.
     * 
     * @param customMeta the custom meta data associated with the page
     */
    public void setCustomMeta(CustomMeta customMeta)
    {
        this.customMeta = customMeta;
    }

    /**
     * Gets the structure group of the page.
     * 
     * @return the structure group of the page
     */
    public String getStructureGroup()
    {
        return structureGroup;
    }
}
