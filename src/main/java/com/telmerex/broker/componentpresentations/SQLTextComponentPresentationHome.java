/*
 * Reads component presentation metadata from the storage layer and builds a plain text
 * presentation only when the stored content type is not XML, JSP, ASCX or ASP.
 * getComponentPresentation calls getComponentPresentationMeta, which gets a DAO for the
 * publication and maps the row found by the three-part key. The type and extension hooks mark this
 * home as TXT with no file extension.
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
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

/**
 * A relational database implementation for the TextComponentPresentationHome implementations
 * for OracleContentStore and Native XML Data Store for DB2
 */
@Deprecated
public abstract class SQLTextComponentPresentationHome extends ComponentPresentationHomeBaseLegacy
{

    protected ComponentPresentationMetaHome cpmHome = null;

    protected ComponentPresentationMeta getComponentPresentationMeta(int publicationId, int componentId, int templateId)
        throws StorageException
    {
        // The DAO is chosen per publication, so the publication id both selects the store and
        // forms part of the lookup key.
        ComponentPresentationMetaDAO cpMetaDAO =
            (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META);

        // The key order is publication, component, then template id.
        return MapperFactory.mapComponentPresentationMeta(cpMetaDAO.findByPrimaryKey(publicationId, componentId, templateId));
    }

    /**
     * Only works for pure TXT content; returns null for XML, JSP, ASCX and ASP content types.
     */
    public ComponentPresentation getComponentPresentation(int publicationId, int componentId, int componentTemplateId, String content)
        throws StorageException
    {
        ComponentPresentationMeta cpm = getComponentPresentationMeta(publicationId, componentId, componentTemplateId);
        // The prefix tests are case-insensitive, so "XML" or "Jsp" are rejected, and "aspx" is
        // rejected too because it starts with "asp"; a type such as "text/plain" passes.
        if (cpm == null
            || cpm.getContentType().toLowerCase().startsWith("xml")
            || cpm.getContentType().toLowerCase().startsWith("jsp")
            || cpm.getContentType().toLowerCase().startsWith("ascx")
            || cpm.getContentType().toLowerCase().startsWith("asp"))
        {
            // Null is also returned when no metadata row exists, so callers cannot tell that case
            // from a scripted type.
            return null;
        }
        // Assume pure TXT content without any scriptlets.
        com.telmerex.storage.mapper.componentpresentations.ComponentPresentationImpl cpi =
            new com.telmerex.storage.mapper.componentpresentations.ComponentPresentationImpl(publicationId, componentId, componentTemplateId, content);
        // The content argument is wrapped as given; it is not read from storage here.
        return cpi;
    }

    @Override
    protected ComponentPresentationTypeEnum getComponentPresentationType()
    {
        return ComponentPresentationTypeEnum.TXT;
    }

    @Override
    protected String getFileExtension()
    {
        // Null, unlike the file-system text home, which returns .txt.
        return null;
    }
}
