package com.telmerex.storage.namespace;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.Namespace;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.NamespaceDAO;
import com.telmerex.util.NamespacePrefixWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves namespace ID
 *
 */
public enum NamespaceResolver {

    INSTANCE;

    private static final int COMPONENT = 16;

    private static final int COMPONENT_TEMPLATE = 32;

    private static final int PAGE = 64;

    private static final List<Integer> supportedItemTypesForNamespaceExtension = Arrays.asList(
            COMPONENT,
            COMPONENT_TEMPLATE,
            PAGE,
            1024
    );

    /**
     * Keyed by the wrapper's string form and never evicted. Two threads may both miss and query
     * the DAO; the later put wins.
     */
    private Map<String, Integer> cachedNamespaceIds = new ConcurrentHashMap<>();

    /**
     * Get the Namespace ID for a Page
     *
     * @return namespace ID
     */
    public int getPageNamespaceId() throws StorageException {
        return getNamespaceId(PAGE);
    }

    /**
     * Get the namespace id for a Component.
     * Default Telmerex namespace id would be 1, and this could be overridden through the cd_storage_conf.xml file
     *
     * @return namespace ID
     */
    public int getComponentNamespaceId() throws StorageException {
        return getNamespaceId(COMPONENT);
    }

    /**
     * Get the namespace id for a Component Template.
     * Default Telmerex namespace id would be 1, and this could be overridden through the cd_storage_conf.xml file
     *
     * @return
     */
    public int getTemplateNamespaceId() throws StorageException {
        return getNamespaceId(COMPONENT_TEMPLATE);
    }

    /**
     * Get the namespace id for any type of item
     * Default Telmerex namespace id would be 1, and this could be overridden through the cd_storage_conf.xml file
     *
     * @param type
     * @return
     */
    public int getNamespaceId(int type) throws StorageException {
        String prefix = NamespaceLoader.getInstance().getPrefix();
        return getNamespaceId(prefix, type);
    }

    /**
     * Resolves the prefix and type to a string key, then returns the cached id or the stored one.
     */
    private int getNamespaceId(final String prefix, final int itemType) throws StorageException {
        String ns = inspectNamespacePrefix(prefix, itemType).toString();
        final Integer cachedId = cachedNamespaceIds.get(ns);
        if (cachedId != null) {
            return cachedId;
        }
        final NamespaceDAO namespaceDAO = (NamespaceDAO) StorageManagerFactory.getDefaultDAO(StorageTypeMapping.NAMESPACE);
        final Namespace namespace = namespaceDAO.findByPrefix(ns);
        if(namespace != null) {
            final int id = namespace.getNamespaceId();
            cachedNamespaceIds.put(ns, id);
            return id;
        } else {
            // Misses are not cached, so every call for an unknown prefix queries the DAO again.
            throw new StorageException("Namespace not found: " + ns);
        }
    }

    private NamespacePrefixWrapper inspectNamespacePrefix(final String prefix, final int itemType) throws StorageException {
        if ("tcm".equals(prefix)) {
            final NamespacePrefixWrapper tcmNamespace = new NamespacePrefixWrapper(prefix, -1);
            // Seeds the cache under the prefix base with the loader's id on every "tcm" call, so
            // the lookup below can be answered from the cache rather than the DAO.
            cachedNamespaceIds.put(tcmNamespace.getPrefixBase(), NamespaceLoader.getInstance().getNamespaceId());
            return tcmNamespace;
        }
        // Only listed item types carry their type in the wrapper; every other type uses -1, so all
        // of them share one cache entry and one database prefix.
        if (isSupportedItemTypeForNamespaceExtension(itemType)) {
            return new NamespacePrefixWrapper(prefix, itemType);
        }
        return new NamespacePrefixWrapper(prefix, -1);
    }

    private boolean isSupportedItemTypeForNamespaceExtension(final int itemType) {
        return supportedItemTypesForNamespaceExtension.contains(itemType);
    }

}
