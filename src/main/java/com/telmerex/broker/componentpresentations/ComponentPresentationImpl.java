/*
 * Basic component presentation holding a publication, component and template id, string content
 * and an optional file location. The content is set at construction or through setContent.
 * Metadata is loaded lazily from storage on first use. getContent() delegates to
 * getContent(boolean), so a subclass that overrides the flagged variant changes both entry points,
 * as XMLComponentPresentationImpl does to serialize its DOM on demand.
 */
package com.telmerex.broker.componentpresentations;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.componentpresentations.meta.ComponentPresentationMetaHome;
import com.telmerex.dcp.ComponentPresentation;
import com.telmerex.meta.ComponentPresentationMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentPresentationImpl implements ComponentPresentation, ObjectSizeProvider {
    private static Logger log = LoggerFactory.getLogger(ComponentPresentationImpl.class);

    private ComponentPresentationMetaHome dcpMetaHome = null;

    /**
     * Cache for getMeta; it stays null until a lookup succeeds.
     */
    private ComponentPresentationMeta meta = null;
    protected String fileLocation = null;

    /**
     * Package-private so that classes in this package, including XMLComponentPresentationImpl,
     * read and fill these fields directly.
     */
    int publicationId;
    int componentId;
    int componentTemplateId;
    String content;

    public ComponentPresentationImpl(int publicationId, int componentId, int componentTemplateId, String content) {
        // This constructor leaves fileLocation null.
        this(publicationId, componentId, componentTemplateId, content, null);
    }

    public ComponentPresentationImpl(int publicationId, int componentId, int componentTemplateId, String content,
            String fileLocation) {
        this.componentId = componentId;
        this.componentTemplateId = componentTemplateId;
        this.publicationId = publicationId;
        this.content = content;
        this.fileLocation = fileLocation;
    }

    public int getObjectSize() {
        // Content filled lazily by a subclass raises this estimate after its first getContent
        // call.
        return 36 + ObjectSize.sizeofString(fileLocation) + ObjectSize.sizeofString(content);
    }

    @Override
    public String getContent() {
        // Interface callers always reach the tracking variant with true.
        return getContent(true);
    }

    public String getContent(boolean track) {
        // The base ignores track and returns the stored string as is, which may be null.
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ComponentPresentationMeta getMeta() {
        // The ids are read when the lookup runs, so changing them through the setters after a
        // successful load does not refresh meta. After a StorageException meta stays null and each
        // later call retries the lookup.
        if (meta == null) {
            ComponentPresentationMetaDAO cpMetaDAO;
            try {
                cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(publicationId,
                        StorageTypeMapping.COMPONENT_PRESENTATION_META);
                meta = MapperFactory.mapComponentPresentationMeta(cpMetaDAO.findByPrimaryKey(publicationId, componentId,
                        componentTemplateId));

            } catch (StorageException e) {
                log.error("Unable to retrieve ComponentPresentationMeta", e.getMessage());
            }

        }
        return meta;
    }

    @Override
    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    @Override
    public int getComponentId() {
        return componentId;
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    @Override
    public int getComponentTemplateId() {
        return componentTemplateId;
    }

    public void setComponentTemplateId(int componentTemplateId) {
        this.componentTemplateId = componentTemplateId;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    /**
     * @return false
     */
    public boolean isDynamic() {
        return false;
    }

}
