/*
 * Gathers structure groups for deploy and undeploy and writes them to the transport package sorted
 * so that ancestors come before their descendants. Deploy appends a new transport object to an
 * ItemList stored per key, while undeploy keeps a single Meta object that holds only the id.
 * saveToTransportPackage flattens both forms into a map keyed by id string. It sorts the values
 * with StructureGroupComparator over that same map, adds them in that order and then clears the
 * repository.
 */
package com.telmerex.deployer.builders;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telmerex.storage.StructureGroup;
import com.telmerex.util.TCMURI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the structure groups, for deploying and undeploying. Structure groups are added to the
 * transport package with parents before their children.
 */
public class StructureGroupBuilder extends TransportEntityBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(StructureGroupBuilder.class);
    /**
     * Publication 5 and id 3 give StructureGroup[PublicationId=5,Id=3].
     */
    private static final String SG_KEY_FORMAT = "StructureGroup[PublicationId=%s,Id=%s]";

    @Override
    public void processDeploy(Object entity) {
        if (StructureGroup.class.isAssignableFrom(entity.getClass())) {

            StructureGroup structureGroup = (StructureGroup) entity;

            String entityKey = getEntityKey(structureGroup);

            Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
            // A new object is created for every deploy entity instead of the shared Meta, so
            // repeats of one group are all kept in the ItemList until saveToTransportPackage
            // reduces them by id.
            com.telmerex.transport.transportpackage.StructureGroup sgTp = new com.telmerex.transport.transportpackage.StructureGroup();
            sgTp.setId(new TCMURI(structureGroup.getPublicationId(), structureGroup.getId(), 4, 0));
            sgTp.setDirectory(structureGroup.getDirectory());
            sgTp.setTitle(structureGroup.getTitle());
            // StructureGroupComparator follows this parent to work out ancestry and depth.
            sgTp.setParentStructureGroup(structureGroup.getParent());

            List<com.telmerex.transport.transportpackage.StructureGroup> sgList;
            // The ItemList is created on first use for this key and reused afterwards, growing by
            // one object per deploy.
            if (entityMap.containsKey("ItemList")) {
                sgList = (List<com.telmerex.transport.transportpackage.StructureGroup>) entityMap.get("ItemList");
            } else {
                sgList = new ArrayList<com.telmerex.transport.transportpackage.StructureGroup>();
                entityMap.put("ItemList", sgList);
            }
            sgList.add(sgTp);
        }
    }

    private String getEntityKey(StructureGroup sg) {
        return String.format(SG_KEY_FORMAT, sg.getPublicationId(), sg.getId());
    }

    @Override
    public void processUndeploy(Object entity) {
        if (StructureGroup.class.isAssignableFrom(entity.getClass())) {
            StructureGroup sg = (StructureGroup) entity;
            String entityKey = getEntityKey(sg);
            Map<String, Object> entityContent = getOrCreateEntityMap(entityKey);
            com.telmerex.transport.transportpackage.StructureGroup sgTp = getOrCreateEntityMeta(entityContent, com.telmerex.transport.transportpackage.StructureGroup.class);
            sgTp.setId(new TCMURI(sg.getPublicationId(), sg.getId(), 4, 0));
        }
    }

    @Override
    public void saveToTransportPackage(TransportPackageBuilder builder) {
        Map<String, com.telmerex.transport.transportpackage.StructureGroup> map = Maps.newHashMap();
        for (Map<String, Object> value : getRepository().values()) {
            // When an entry has a Meta object, which undeploy creates, its ItemList is not read,
            // so the undeploy form wins for that key.
            if (null != value.get("Meta")) {
                com.telmerex.transport.transportpackage.StructureGroup structureGroup =
                        (com.telmerex.transport.transportpackage.StructureGroup) value.get("Meta");
                // Keying by id string collapses duplicates: a later object with the same id
                // replaces an earlier one, so one object per id is written.
                map.put(structureGroup.getId().toString(), structureGroup);
            } else {
                List<com.telmerex.transport.transportpackage.StructureGroup> structureGroups =
                        (List<com.telmerex.transport.transportpackage.StructureGroup>) value.get("ItemList");
                for (com.telmerex.transport.transportpackage.StructureGroup structureGroup : structureGroups) {
                    map.put(structureGroup.getId().toString(), structureGroup);
                }
            }
        }
        List<com.telmerex.transport.transportpackage.StructureGroup> list = Lists.newArrayList(map.values());
        // The comparator resolves parents through the same map, so only groups in this batch count
        // as ancestors.
        Collections.sort(list, new StructureGroupComparator(map));
        for (com.telmerex.transport.transportpackage.StructureGroup structureGroup : list) {
            builder.addStructureGroup(structureGroup);
        }
        getRepository().clear();
    }
}
