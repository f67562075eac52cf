package com.telmerex.storage.configuration;

import com.telmerex.util.StringUtils;

/**
 * One storage mapping. Its key is built from the type, the publication and the item extension.
 */
public class TypeMapping
{

    /** The Constant DEFAULT_MAPPING_KEY. */
    public static final String DEFAULT_MAPPING_KEY = "default";

    private String typeMapping = null;

    private String storageId;

    private boolean cached = false;

    /** The Item extension. */
    private String itemExtension = null;

    /** The Publication. */
    private int publicationId = -1;

    public TypeMapping(String typeMapping, String storageId, boolean cached, String itemExtension, int publicationId)
    {
        this.typeMapping = typeMapping;
        this.storageId = storageId;
        this.cached = cached;
        this.itemExtension = itemExtension;
        this.publicationId = publicationId;
    }

    /**
     * Refers to the default Storage
     * @param storageId the storage id
     * @param cached whether the storage is cached
     */
    public TypeMapping(String storageId, boolean cached)
    {
        this.storageId = storageId;
        this.cached = cached;
    }

    /**
     * Refers to the default publication storage
     * @param storageId the storage id
     * @param cached whether the storage is cached
     * @param publicationId the publication id
     */
    public TypeMapping(String storageId, boolean cached, int publicationId)
    {
        this.storageId = storageId;
        this.cached = cached;
        this.publicationId = publicationId;
    }

    public String getMappingKey()
    {
        StringBuilder keyBuilder = new StringBuilder();
        // A null or empty type gives "default", so both short constructors produce default keys.
        if (StringUtils.isEmpty(typeMapping))
        {
            keyBuilder.append(DEFAULT_MAPPING_KEY);
        }
        else
        {
            keyBuilder.append(typeMapping);
        }
        // -1 marks a global mapping, which adds no publication part.
        if (publicationId != -1)
        {
            keyBuilder.append("_pub").append(publicationId);
        }
        if (StringUtils.isNotEmpty(itemExtension))
        {
            keyBuilder.append("_").append(itemExtension);
        }
        // Keys are lowercased. Example: type "Page", publication 2 and extension "XML" give
        // "page_pub2_xml".
        return keyBuilder.toString().toLowerCase();
    }

    @Override
    public String toString()
    {
        return getMappingKey();
    }

    public String getItemExtension()
    {
        return itemExtension;
    }

    public String getTypeMapping()
    {
        return typeMapping;
    }

    public String getStorageId()
    {
        return storageId;
    }

    public boolean isCached()
    {
        return cached;
    }

    /**
     * Copy this mapping for a different type. Useful for metadata types under main DTO
     * @param type the type of the copy
     * @return the copied mapping
     */
    public TypeMapping copyForType(String type)
    {
        // The storage, cache flag, extension and publication are kept. Only the type changes.
        return new TypeMapping(type, storageId, cached, itemExtension, publicationId);
    }
}
