/*
 * Turns storage schemas into transport schema entries with their content, keyed by publication id
 * and schema id. Deploy stores the id, title, name and schema content. Undeploy stores only the
 * id, so addSchema receives no content for that entry unless a deploy stored content under the
 * same key.
 */
package com.telmerex.deployer.builders;

import com.telmerex.storage.Schema;
import com.telmerex.util.TCMURI;

import java.util.Map;

/**
 * Builds the schema entities
 */
public class SchemaBuilder extends TransportEntityBuilder {

    @Override
    public void processDeploy(Object entity) {
        if (Schema.class.isAssignableFrom(entity.getClass())) {
            Schema schema = (Schema) entity;
            String entityKey = getEntityKey(schema);
            Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
            com.telmerex.transport.transportpackage.Schema schemaTp = getOrCreateEntityMeta(entityMap, com.telmerex.transport.transportpackage.Schema.class);
            schemaTp.setId(new TCMURI(schema.getPublicationId(), schema.getSchemaId(), 8, 0 ));
            schemaTp.setTitle(schema.getTitle());
            // The name is the string form of the same URI that is used as the id.
            schemaTp.setName(new TCMURI(schema.getPublicationId(), schema.getSchemaId(), 8, 0 ).toString());
            // Stored next to Meta under the Content key, which saveToTransportPackage passes to
            // addSchema.
            entityMap.put("Content", schema.getSchemaContent());
        }
    }

    /**
     * Returns key of the schema
     *
     * @param schema
     * @return
     */
    private String getEntityKey(Schema schema) {
        // The empty string pieces add nothing: publication 5 and schema 12 give
        // Schema[PublicationId=5,ItemId=12].
        return "Schema" + "[PublicationId=" + schema.getPublicationId() + "" + ",ItemId=" + schema.getSchemaId() + "" + "" + "]";
    }

    @Override
    public void processUndeploy(Object entity) {
        if (Schema.class.isAssignableFrom(entity.getClass())) {
            Schema schema = (Schema) entity;
            String entityKey = getEntityKey(schema);
            Map<String, Object> entityContent = getOrCreateEntityMap(entityKey);
            com.telmerex.transport.transportpackage.Schema schemaTp = getOrCreateEntityMeta(entityContent, com.telmerex.transport.transportpackage.Schema.class);
            schemaTp.setId(new TCMURI(schema.getPublicationId(), schema.getSchemaId(), 8, 0 ));
        }
    }


    @Override
    public void saveToTransportPackage(TransportPackageBuilder builder) {
        for (Map<String, Object> value : getRepository().values()) {
            builder.addSchema((com.telmerex.transport.transportpackage.Schema) value.get("Meta"), (String) value.get("Content"));
        }
        // Cleared after writing, so the next call does not write these entries again.
        getRepository().clear();
    }
}
