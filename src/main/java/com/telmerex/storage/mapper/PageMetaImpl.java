/*
 * Page metadata built on ItemImpl, adding the template id, file path, URL path, structure group
 * and the component presentations on the page. It is filled either from a storage-layer PageMeta
 * or through a chain of constructors in which each wider one calls the next narrower one and then
 * sets one more field. getComponentPresentationMetas reads link infos and component presentation
 * records through DAOs from StorageManagerFactory and caches the mapped result in the instance.
 */
package com.telmerex.storage.mapper;

import com.telmerex.broker.StorageException;
import com.telmerex.linking.LinkInfo;
import com.telmerex.meta.ComponentPresentationMeta;
import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.dao.LinkInfoDAO;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PageMetaImpl extends ItemImpl implements PageMeta, ObjectSizeProvider{
    private int templateId;
    private String path;
    private String urlPath;
    private String structureGroup;

    /**
     * Null until the first getComponentPresentationMetas call fills it; later calls return views
     * of this same list.
     */
    private List<ComponentPresentationMeta> componentPresentationMetas = null;

    public PageMetaImpl() {}

    public PageMetaImpl(com.telmerex.storage.PageMeta pageMeta) {
        super(pageMeta);
        this.templateId = pageMeta.getTemplateId();
        // The storage file name becomes the path, and the storage URL becomes the URL path.
        this.path = pageMeta.getFileName();
        this.urlPath = pageMeta.getUrl();
    }

    public PageMetaImpl(int id, int publicationId, Date creationDate, Date modificationDate,
                        Date initialPublicationDate, Date lastPublicationDate,
                        CustomMeta customMeta) {

        // Fields that are not set below keep their ItemImpl defaults, for example a null title and
        // versions of 0.
        super();

        setId(id);
        setPublicationId(publicationId);
        setCreationDate(creationDate);
        setModificationDate(modificationDate);
        setInitialPublicationDate(initialPublicationDate);
        setLastPublicationDate(lastPublicationDate);
        setCustomMeta(customMeta);

    }

    public PageMetaImpl(int id, int publicationId, Date creationDate, Date modificationDate, 
    					Date initialPublicationDate, Date lastPublicationDate,
                        String urlPath, CustomMeta customMeta) {
    	
    	this(id, publicationId, creationDate, modificationDate, initialPublicationDate, lastPublicationDate, customMeta);
    	setURLPath(urlPath);
    }

    public PageMetaImpl(int id, int publicationId, Date creationDate, Date modificationDate, 
    					Date initialPublicationDate, Date lastPublicationDate,
                        String title, String urlPath, CustomMeta customMeta) {
    	
    	this(id, publicationId, creationDate, modificationDate, initialPublicationDate, lastPublicationDate, urlPath, customMeta);
    	setTitle(title);    	
    }

    public PageMetaImpl(int id, int publicationId, Date creationDate, Date modificationDate,
            Date initialPublicationDate, Date lastPublicationDate,
            String title, String urlPath, CustomMeta customMeta,
            String structureGroup) {
    	this(id, publicationId, creationDate, modificationDate, initialPublicationDate, lastPublicationDate, title, urlPath, customMeta);
        // Only this constructor sets the structure group, and there is no setter for it.
        this.structureGroup = structureGroup;
    }
    
    public int getObjectSize() {
        int size = super.getObjectSize();
        // Adds a fixed 20 plus the path and URL path string sizes to the item estimate.
        size += 20 + ObjectSize.sizeofString(path) + ObjectSize.sizeofString(urlPath);
        return size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public void setURLPath(String urlPath) {
    	this.urlPath = urlPath;
    }

    public String getURLPath() {
    	// Falls back to the file path when no URL path was given; for example, a null URL path
    	// with path /index.html returns /index.html.
    	return urlPath == null ? path : urlPath;
    }

    /**
     * Provides the metadata of the component presentations linked from this page.
     * <p>The list is loaded on first access and cached afterwards.</p>
     *
     * @return list of component presentation metadata related to this page.
     */
    public List<ComponentPresentationMeta> getComponentPresentationMetas() throws StorageException {
        if (componentPresentationMetas == null){

            // Both DAOs are looked up for this page's publication, and that publication id is also
            // used in every lookup below.
            LinkInfoDAO linkInfoDAO = (LinkInfoDAO)StorageManagerFactory.getDAO(getPublicationId(), StorageTypeMapping.LINK_INFO);
            // The link infos for this page id are mapped by MapperFactory. Each one names a
            // component and a template whose presentation is then looked up, and the link order is
            // kept.
            List<LinkInfo> linkInfos = MapperFactory.mapLinkInfoInstances(linkInfoDAO.findByPage(getPublicationId(), getId()));
            componentPresentationMetas = new ArrayList<ComponentPresentationMeta>(linkInfos.size());

            ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO)StorageManagerFactory.getDAO(getPublicationId(), StorageTypeMapping.COMPONENT_PRESENTATION_META);

            for (LinkInfo linkInfo : linkInfos) {
                com.telmerex.storage.ComponentPresentationMeta cpMeta = cpMetaDAO.findByPrimaryKey(getPublicationId(), linkInfo.getComponentId(), linkInfo.getComponentTemplateId());
                if (cpMeta == null) {
                    //No stored metadata: build an entry from the link info, without content type and encoding
                    ComponentPresentationMeta notFoundMeta =
                         new ComponentPresentationMetaImpl(getPublicationId(), linkInfo.getComponentId(),
                                                            linkInfo.getComponentTemplateId(), linkInfo.getComponentTemplatePriority(),
                                                            null, null);
                    componentPresentationMetas.add(notFoundMeta);
                }
                else {
                    ComponentPresentationMeta mappedCPMeta = MapperFactory.mapComponentPresentationMeta(cpMeta);
                    // A stored record that the mapper turns into null is dropped, so the list can
                    // be shorter than the list of link infos.
                    if (mappedCPMeta != null) {
                        componentPresentationMetas.add(mappedCPMeta);
                    }
                }
            }
        }
        // Callers get a read-only view, so they cannot change the cached list through it.
        return Collections.unmodifiableList(componentPresentationMetas);
    }
    
    public String getStructureGroup() {
        return structureGroup;
    }


}
