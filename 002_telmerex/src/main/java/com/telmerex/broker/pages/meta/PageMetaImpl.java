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

/**
 * A PageMetaImpl object holds metadata for the Page element and does not contain
 * the body of the page.
 */
public class PageMetaImpl extends ItemImpl implements PageMeta, ObjectSizeProvider {

	private int templateId;
	private String path;
	private String urlPath;
	private String structureGroup;
	/**
	 * Null means not loaded yet. getComponentPresentationMetas fills this once, and later calls
	 * reuse it, so storage changes made after the first call are not seen.
	 */
	private List componentPresentationMetas = null;
	private CustomMeta customMeta;

	/**
	 * The default constructor
	 */
	public PageMetaImpl() {
	}

	/**
	 * Constructor with the required values
	 */
	public PageMetaImpl(int pageId, int publicationId, Date creationDate, Date modificationDate, Date initialPublicationDate, Date lastPublicationDate,
			CustomMeta customMeta) {
		setId(pageId);
		setPublicationId(publicationId);
		setCreationDate(creationDate);
		setModificationDate(modificationDate);
		setInitialPublicationDate(initialPublicationDate);
		setLastPublicationDate(lastPublicationDate);
		setCustomMeta(customMeta);
	}

	/**
	 * Constructor with the required values and the URL path
	 */
	public PageMetaImpl(int pageId, int publicationId, Date creationDate, Date modificationDate, Date initialPublicationDate,
			Date lastPublicationDate, String urlPath, CustomMeta customMeta) {
		// Each richer constructor delegates to the next smaller one and then sets only its extra
		// field.
		this(pageId, publicationId, creationDate, modificationDate, initialPublicationDate, lastPublicationDate, customMeta);
		this.setURLPath(urlPath);
	}

	/**
	 * Constructor with the required values, the title and the URL path
	 *
	 * @param urlPath the URL path of the page
	 */
	public PageMetaImpl(int pageId, int publicationId, Date creationDate, Date modificationDate, Date initialPublicationDate,
			Date lastPublicationDate, String title, String urlPath, CustomMeta customMeta) {
		this(pageId, publicationId, creationDate, modificationDate, initialPublicationDate, lastPublicationDate, 
			 urlPath, customMeta);
		this.setTitle(title);
	}
	
	/**
	 * Constructor with the required values, the title, the URL path and the Structure Group
	 *
	 * @param urlPath the URL path of the page
	 * @param structureGroup the ID of the StructureGroup in which this Page is published
	 */
	public PageMetaImpl(int pageId, int publicationId, Date creationDate, Date modificationDate, Date initialPublicationDate,
			Date lastPublicationDate, String title, String urlPath, CustomMeta customMeta, String structureGroup) {
		this(pageId, publicationId, creationDate, modificationDate, initialPublicationDate, lastPublicationDate, 
			 title, urlPath, customMeta);
		// structureGroup has no setter, so it is set only by this constructor and is otherwise
		// null.
		this.structureGroup = structureGroup;
	}
	

	/**
	 * Calculates the estimated size in bytes of this object: the size of the item,
	 * a fixed 20 bytes, the path and URL path strings and the custom meta, if any.
	 *
	 * @return Estimated size of this object in bytes
	 */
	@Override
	public int getObjectSize() {
		// The result is the item size plus a fixed 20, plus the sizes of path and urlPath, plus
		// customMeta when present. templateId, structureGroup and the cached presentation list are
		// not counted.
		int size = super.getObjectSize();
		size += 20+ObjectSize.sizeofString(path)+ObjectSize.sizeofString(urlPath);
		if(customMeta!=null) {
			size+=customMeta.getObjectSize();
		}
		return size;
	}

	/**
	 * Gets the path of the page
	 * @return path the path of the page, e.g. /Pages/index.html
	 */
	@Override
	public String getPath() {
		return path;
	}

	/**
	 * Sets the path for the page
	 * @param path String
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Get the template id
	 * @return template id int
	 */
	public int getTemplateId() {
		return templateId;
	}

	/**
	 * Sets the template id
	 * @param templateId int
	 */
	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	/**
	 * Set the url path
	 * @param urlPath set
	 */
	public void setURLPath(String urlPath) {
		this.urlPath = urlPath;
	}

	/**
	 * Get the URL Path
	 * @return URL Path, or the page path if no URL path is set
	 */
	public String getURLPath() {
		// A null URL path falls back to path, so null is returned only when both are null. An
		// empty urlPath is returned as it is.
		if (this.urlPath == null) {
			return path;
		}
		else {
			return this.urlPath;
		}
	}

	/**
	 * Returns dependencies found from the Page Meta. Returns an empty list if there are no CP metas found.
	 * 
	 * @return List&lt;ComponentPresentationMeta&gt; the List of ComponentPresentationMeta objects
	 * @throws StorageException if storage access error occurs
	 */
	public List<ComponentPresentationMeta> getComponentPresentationMetas() throws StorageException {
		if(this.componentPresentationMetas == null) {
			
			// home identifiers for the link info home and the component presentation meta home
			LinkInfoHome linkInfoHome = (LinkInfoHome)HomeFactory.findHome(52776558133312L);
			// Each link info of this page yields exactly one entry, in the order findByPage
			// returns them.
			List<LinkInfo> linkInfos = linkInfoHome.findByPage(this.getPublicationId(), this.getId());
			componentPresentationMetas = new ArrayList<ComponentPresentationMeta>(linkInfos.size());
			
			ComponentPresentationMetaHome cpMetaHome= (ComponentPresentationMetaHome)HomeFactory.findHome(73014444080L);
			for(int i = 0; i < linkInfos.size(); i++) {
				LinkInfo linkInfo = linkInfos.get(i);
				ComponentPresentationMeta cpMeta=cpMetaHome.findByPrimaryKey(this.getPublicationId(),
																		 linkInfo.getComponentId(), 
																		 linkInfo.getComponentTemplateId());
				// When no stored meta exists, a placeholder is built from the link info with the
				// last two arguments null. This keeps one entry per link info.
				if(cpMeta == null) {
					cpMeta = new ComponentPresentationMetaImpl(this.getPublicationId(),
															   linkInfo.getComponentId(), 
															   linkInfo.getComponentTemplateId(), 
															   linkInfo.getComponentTemplatePriority(), 
															   null, null);
				}
				componentPresentationMetas.add(cpMeta);
			}
		}
		// Callers get a read-only view, while the cached list itself stays internal.
		return Collections.unmodifiableList(componentPresentationMetas);
	}

	/** 
	 * Returns the "custom meta" field value.
	 *
	 * @return CustomMeta the "customMeta" field value
	 */
	public CustomMeta getCustomMeta() {
		return customMeta;
	}

	/**
	 * Set the "custom meta" field value.
	 * @param customMeta the "custom meta" field value
	 */
	public void setCustomMeta(CustomMeta customMeta) {
		this.customMeta = customMeta;
	}


	/**
	 * Return ID of the Structure Group in which this Page is published.
	 * @return String
	 */
	public String getStructureGroup() {
		return this.structureGroup;
	}

}
