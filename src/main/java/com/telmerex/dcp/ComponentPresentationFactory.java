/*
 * Reads a component presentation in two steps. The meta data DAO gives the output format and
 * encoding; the format is mapped to a presentation type, whose extension selects the DAO that
 * holds the content. The result is mapped together with a file location when the DAO underneath
 * keeps presentations as files. Storage failures are logged and turn into null.
 */
package com.telmerex.dcp;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.caching.CachedBaseDAO;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.filesystem.LocationBasedComponentPresentationDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the component presentations of a publication from the storage, each as the type its template's output
 * (the output format of its meta data) makes it: JSP, ASP, ASCX, XML, dynamic (REL) or text.
 */
public class ComponentPresentationFactory {

    private static final Logger LOG = LoggerFactory.getLogger(ComponentPresentationFactory.class);

    private final int publicationId;

    public ComponentPresentationFactory(int publicationId) {
        this.publicationId = publicationId;
    }

    /**
     * @return the component presentation, or null when it is not in the storage or cannot be read
     */
    public ComponentPresentation getComponentPresentation(int componentId, int componentTemplateId) {
        try {
            // The meta data is read first because its output format decides which DAO holds the
            // content; no meta data means no content read at all.
            ComponentPresentationMeta meta = ((ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(publicationId,
                    StorageTypeMapping.COMPONENT_PRESENTATION_META)).findByPrimaryKey(publicationId, componentId, componentTemplateId);
            if (meta == null) {
                return null;
            }
            ComponentPresentationTypeEnum type = MapperFactory.getComponentPresentationType(meta.getOutputFormat());
            // The type's extension picks among the content DAOs registered for the publication.
            BaseDAO dao = StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION, type.getExtension());
            com.telmerex.storage.ComponentPresentation cp = ((ComponentPresentationDAO) dao).getComponentPresentation(publicationId,
                    componentId, componentTemplateId, type);
            // A caching DAO wraps the real one, so it is unwrapped before the instanceof test;
            // otherwise a cached file system DAO would give no file location.
            if (dao instanceof CachedBaseDAO) {
                dao = ((CachedBaseDAO) dao).getCachedDAO();
            }
            // The file location is looked up only when content was found and the unwrapped DAO is
            // location based, else it stays null.
            String fileLocation = cp != null && dao instanceof LocationBasedComponentPresentationDAO
                    ? ((LocationBasedComponentPresentationDAO) dao).getFileLocation(cp, type) : null;
            return MapperFactory.mapComponentPresentation(meta.getEncoding(), cp, type, fileLocation);
        } catch (StorageException e) {
            // Failures are logged, not thrown, so a caller sees the same null for a failed read as
            // for a missing presentation.
            LOG.error("Unable to read component presentation " + componentId + "/" + componentTemplateId + " of publication "
                    + publicationId, e);
            return null;
        }
    }
}
