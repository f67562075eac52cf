package com.telmerex.wrapper.model;

import com.telmerex.storage.PublicationMapping;

import java.util.List;

/**
 * What a storage wrapper keeps its objects under: the key (an undo transaction or a preview session), the
 * storage it keeps them in and the publication mappings of the key, which map the real publication ids to the
 * virtual ones its objects carry in that storage.
 */
public class WrapperKey {

    private final List<PublicationMapping> publicationMappings;

    private final String key;

    private final String storageId;

    public WrapperKey(List<PublicationMapping> publicationMappings, String key, String storageId) {
        this.publicationMappings = publicationMappings;
        this.key = key;
        this.storageId = storageId;
    }

    public List<PublicationMapping> getPublicationMappings() {
        return publicationMappings;
    }

    public String getKey() {
        return key;
    }

    public String getStorageId() {
        return storageId;
    }
}
