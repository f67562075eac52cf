package com.telmerex.storage.mapper.componentpresentations;

import com.telmerex.broker.StorageException;
import com.telmerex.dcp.ComponentPresentation;
import com.telmerex.meta.ComponentPresentationMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

/**
 * This represents the "rendered" object of a Component within the context of a {@link com.telmerex.dcp.Page} wherein it has been "placed"
 *
 */
public class ComponentPresentationImpl implements ComponentPresentation, ObjectSizeProvider {
	private final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ComponentPresentationImpl.class);
	private ComponentPresentationMeta meta = null;
	protected String fileLocation = null;

	/**
	 * Package-private, so other classes in this package can read and set them directly.
	 */
	int namespaceId;
	int publicationId;
	int componentId;
	int componentTemplateId;
	String content;
	boolean dynamic;
	
	/**
	 * Constructor
	 * @param namespaceId
	 * @param publicationId
	 * @param componentId
	 * @param componentTemplateId
	 * @param content
	 */
	public ComponentPresentationImpl(int namespaceId, int publicationId, int componentId, int componentTemplateId, String content) {
		// No file location, and dynamic is false.
		this(namespaceId, publicationId, componentId, componentTemplateId, content, null);
	}

	/**
	 * Constructor
	 * @param namespaceId
	 * @param publicationId
	 * @param componentId
	 * @param componentTemplateId
	 * @param content
	 * @param fileLocation
	 */
	public ComponentPresentationImpl(int publicationId, int componentId, int componentTemplateId, String content) {
		// Uses namespace 1 and no file location; dynamic is false.
		this(publicationId, componentId, componentTemplateId, content, null);
	}

	public ComponentPresentationImpl(int publicationId, int componentId, int componentTemplateId, String content, String fileLocation) {
		this(1, publicationId, componentId, componentTemplateId, content, fileLocation);
	}

	public ComponentPresentationImpl(int publicationId, int componentId, int componentTemplateId, String content, String fileLocation, boolean dynamic) {
		this(1, publicationId, componentId, componentTemplateId, content, fileLocation, dynamic);
	}

	/**
	 * Every constructor without a dynamic argument ends here, so dynamic is false; only the
	 * seven-argument forms set it.
	 */
	public ComponentPresentationImpl(int namespaceId, int publicationId, int componentId, int componentTemplateId, String content, String fileLocation) {
		this.componentId = componentId;
		this.componentTemplateId = componentTemplateId;
		this.namespaceId = namespaceId;
		this.publicationId = publicationId;
		this.content = content;
		this.fileLocation = fileLocation;
		this.dynamic = false; 
	}  

	/**
	 * Constructor
	 * @param namespaceId
	 * @param publicationId
	 * @param componentId
	 * @param componentTemplateId
	 * @param content
	 * @param fileLocation
	 * @param dynamic
	 */
	public ComponentPresentationImpl(int namespaceId, int publicationId, int componentId, int componentTemplateId, String content, String fileLocation, boolean dynamic) {
		this.componentId = componentId;
		this.componentTemplateId = componentTemplateId;
		this.namespaceId = namespaceId;
		this.publicationId = publicationId;
		this.content = content;
		this.fileLocation = fileLocation;
		this.dynamic = dynamic; 
	}  

	/* (non-Javadoc)
	 * { @inheritDoc }
	 */
	public int getObjectSize() {
		// Fixed 40 bytes plus both strings; the cached meta is not counted.
		return 40 + 
		ObjectSize.sizeofString(fileLocation) +
		ObjectSize.sizeofString(content);
	} 

	/* (non-Javadoc)
	 * { @inheritDoc }
	 */
	@Override
	public String getContent() {
		// Same result as getContent(true); the track flag does not change what is returned.
		return getContent(true);
	}

	/**
	 * Gets content.
	 * @param track
	 * @return
	 */
	public String getContent(boolean track) {
		return content;
	}

	/**
	 * Sets content.
	 * @param content
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Gets Meta data.
	 * @return
	 */
	public ComponentPresentationMeta getMeta() {
		// Loaded on first call and cached. The key is publication, component and template;
		// namespace is not used. On StorageException the error is logged and null is returned, so
		// the next call tries again.
		try {
			if (meta == null){
				ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO)StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META);
				meta = MapperFactory.mapComponentPresentationMeta(cpMetaDAO.findByPrimaryKey(publicationId, componentId, componentTemplateId));
			}
		} catch (StorageException e) {
			// Only the message is logged, not the stack trace.
			LOG.error("Unable to retrieve ComponentPresentationMeta: {}", e.getMessage());
		}

		return meta;
	}

	/**
	 * Gets namespace.
	 * @return
	 */
	public int getNamespaceId(){
		return namespaceId;
	}

	/**
	 * Gets publication ID.
	 * @return
	 */
	public int getPublicationId(){
		return publicationId;
	}
	
	/** Sets publication ID.
	 * @param publicationId
	 */
	public void setPublicationId(int publicationId){
		// Does not clear the cached meta, so getMeta may keep returning data for the old
		// publication.
		this.publicationId = publicationId;
	}
	
	/**
	 * Gets component ID.
	 * @return
	 */
	public int getComponentId(){
		return componentId;
	}
	
	/**
	 * Sets component id.
	 * @param componentId
	 */
	public void setComponentId(int componentId){
		this.componentId = componentId;
	}
	
	/**
	 * Gets component template id.
	 * @return
	 */
	public int getComponentTemplateId(){
		return componentTemplateId;
	}

	/**
	 * Sets component template id.
	 * @param componentTemplateId
	 */
	public void setComponentTemplateId(int componentTemplateId){
		this.componentTemplateId = componentTemplateId;
	}
	
	/**
	 * Gets file location.
	 * @return
	 */
	public String getFileLocation(){
		return fileLocation;
	}
	
	/**
	 * Checks if the content is Dynamic or not.
	 * @return
	 */
	public boolean isDynamic(){
		return dynamic;
	}
}
