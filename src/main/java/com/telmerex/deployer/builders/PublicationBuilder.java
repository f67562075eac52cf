/*
 * Maps storage publications to transport publication entries, one per publication id, and writes
 * them to the transport package. processDeploy fills each entry through mapPublication, which is
 * public and static, so it copies the same fields without needing a builder instance. Undeploy
 * entities leave the repository unchanged.
 */
package com.telmerex.deployer.builders;

import com.telmerex.storage.Publication;
import com.telmerex.util.TCMURI;

import java.util.Map;

/**
 * Maps the meta data of the publication
 */
public class PublicationBuilder extends TransportEntityBuilder {

    @Override
    public void processDeploy(Object entity) {
        if (Publication.class.isAssignableFrom(entity.getClass())) {
            Publication publication = (Publication) entity;
            String entityKey = getEntityKey(publication);
            Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
            com.telmerex.transport.transportpackage.Publication publicationMeta = getOrCreateEntityMeta(entityMap, com.telmerex.transport.transportpackage.Publication.class);
            mapPublication(publication, publicationMeta);
        }
    }

    /**
     * Fields are copied one to one; the id is wrapped as a TCMURI with 0 first and the storage id
     * second, the same form PageBuilder uses for owning publications.
     */
    public static void mapPublication(Publication publication, com.telmerex.transport.transportpackage.Publication publicationMeta) {
        publicationMeta.setKey(publication.getKey());
        publicationMeta.setMultimediaPath(publication.getMultimediaPath());
        publicationMeta.setMultimediaUrl(publication.getMultimediaUrl());
        publicationMeta.setPublicationId(new TCMURI(0, publication.getId(), 1, 0));
        publicationMeta.setPublicationPath(publication.getPublicationPath());
        publicationMeta.setPublicationUrl(publication.getPublicationUrl());
        publicationMeta.setTitle(publication.getTitle());
    }

    @Override
    public void processUndeploy(Object entity) {
    }


    /**
     * Gives the entity key to identify the object
     *
     * @param publication
     * @return
     */
    private String getEntityKey(Publication publication) {
        // For id 5 the key is Publication[publicationId=5], so a repeated publication maps to the
        // same entry.
        return "Publication" + "[publicationId=" + publication.getId() + "]";
    }

    @Override
    public void saveToTransportPackage(TransportPackageBuilder builder) {
        // Only the Meta entry of each key is written; the repository is then cleared, so the next
        // call starts from an empty repository.
        for (Map<String, Object> entityContent : getRepository().values()) {
            builder.addPublication((com.telmerex.transport.transportpackage.Publication) entityContent.get("Meta"));
        }
        getRepository().clear();

    }
}
