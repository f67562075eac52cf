/*
 * Wraps a ComponentPresentationDAO so that a single presentation, looked up by publication,
 * component and template id, is served from the ComponentPresentation cache region when no
 * transaction is active. Create, update and both remove methods delegate first and then invalidate
 * the entry keyed by namespace, publication, component and template id. The presentation type is
 * passed to the wrapped DAO but is never part of a key, so one cache entry covers every type with
 * the same ids. findAll is not cached.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

import java.io.Serializable;
import java.util.Collection;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Caching decorator around a ComponentPresentationDAO.
 */
@Component ("CachedComponentPresentationDAO")
@Scope (value = "prototype")
public class CachedComponentPresentationDAO extends CachedBaseDAO implements ComponentPresentationDAO {

    private final ComponentPresentationDAO wrappedDAO;

    private final Cache componentPresentationCache = CacheFactory.getInstance().getCache("com.telmerex.storage.ComponentPresentation");

    public CachedComponentPresentationDAO (BaseDAO wrappedDAO) {
        super(wrappedDAO);
        // Throws ClassCastException if the given DAO is not a ComponentPresentationDAO.
        this.wrappedDAO = (ComponentPresentationDAO) wrappedDAO;
    }

    @Override
    public void create(final ComponentPresentation itemToCreate, final ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
        // The wrapped call runs before invalidation, so if it throws a StorageException the cached
        // entry is left as it was.
        wrappedDAO.create(itemToCreate, componentPresentationType);
        // The key takes its namespace from the presentation object, while the id-based remove and
        // the lookup use the base class namespace.
        Serializable componentPresentationKey = createKey(itemToCreate);
        invalidate("com.telmerex.storage.ComponentPresentation", componentPresentationKey);
    }

    @Override
    public void update(final ComponentPresentation itemToUpdate, final ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
        wrappedDAO.update(itemToUpdate, componentPresentationType);
        invalidate("com.telmerex.storage.ComponentPresentation", createKey(itemToUpdate));
    }

    @Override
    public void remove(final ComponentPresentation itemToRemove, final ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
        wrappedDAO.remove(itemToRemove, componentPresentationType);
        invalidate("com.telmerex.storage.ComponentPresentation", createKey(itemToRemove));
    }

    @Override
    public void remove(int publicationId, int componentId, int componentTemplateId, final ComponentPresentationTypeEnum componentPresentationType) throws StorageException {

        wrappedDAO.remove(publicationId, componentId, componentTemplateId, componentPresentationType);
        // The invalidated key is the same four-part key getComponentPresentation builds, e.g. the
        // namespace from getNamespaceId() with publication 3, component 120 and template 45.
        invalidate("com.telmerex.storage.ComponentPresentation",
                   createKey(getNamespaceId(), publicationId, componentId, componentTemplateId));

    }

    @Override
    public Collection<ComponentPresentation> findAll(int publicationId, int componentId,
                                                     final ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
        return wrappedDAO.findAll(publicationId, componentId, componentPresentationType);
    }

    @Override
    public ComponentPresentation getComponentPresentation(int publicationId, int componentId, int templateId,
                                                          final ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
        if (isNotInTransaction()) {
            // Because the type is not in the key, a presentation cached by a call with one type is
            // returned to a later call with another type and the same ids.
            Serializable componentPresentationKey = createKey(getNamespaceId(), publicationId, componentId, templateId);
            ComponentPresentation componentPresentation = (ComponentPresentation) componentPresentationCache.get(componentPresentationKey);
            if (componentPresentation == null) {
                componentPresentation = wrappedDAO.getComponentPresentation(publicationId, componentId, templateId, componentPresentationType);
                // Only non-null results are cached; a missing presentation is fetched from the
                // wrapped DAO again on each call.
                if (componentPresentation != null) {
                    componentPresentationCache.put(componentPresentationKey, componentPresentation);
                }
            }
            return componentPresentation;
        } else {
            return wrappedDAO.getComponentPresentation(publicationId, componentId, templateId, componentPresentationType);
        }
    }

    // ********** private utility methods *********

    private static Serializable createKey(ComponentPresentation componentPresentation) {
        return createKey(componentPresentation.getNamespaceId(),
                         componentPresentation.getPublicationId(),
                         componentPresentation.getComponentId(),
                         componentPresentation.getTemplateId());
    }

    private static Serializable createKey(int namespaceId, int publicationId, int componentId, int templateId) {
        return KeyGenerator.createKey(namespaceId, publicationId, componentId, templateId);
    }

}
