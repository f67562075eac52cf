/*
 * Declares reads and writes of component presentations, keyed by publication id, component id and
 * component template id. Two finders return collections for a publication and component, while
 * getComponentPresentation returns the one for a given template. Each operation may throw
 * StorageException.
 */
package com.telmerex.broker.componentpresentations;

import com.telmerex.broker.StorageException;
import com.telmerex.dcp.ComponentPresentation;

import java.util.Collection;

/**
 * Legacy home of the component presentations of one content type.
 */
@Deprecated
public interface ComponentPresentationHome {

    Collection<ComponentPresentation> findAll(int publicationId, int componentId) throws StorageException;

    Collection<ComponentPresentation> findAllComponentPresentations(int publicationId, int componentId) throws StorageException;

    ComponentPresentation getComponentPresentation(int publicationId, int componentId, int templateId) throws StorageException;

    void create(ComponentPresentation componentPresentation) throws StorageException;

    void update(ComponentPresentation componentPresentation) throws StorageException;

    void remove(int publicationId, int componentId, int componentTemplateId) throws StorageException;
}
