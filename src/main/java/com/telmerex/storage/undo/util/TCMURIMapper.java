/*
 * Builds TCMURI ids for storage entities and stores them on an UndoItemStatus. The single static
 * method checks the entity's runtime type against a fixed sequence of classes and handles only the
 * first match. It then builds a version-0 TCMURI from that entity's publication and item ids and
 * sets it as the status id, plus a template id for component presentations. The boolean result
 * tells the caller whether the entity type was mapped at all.
 */
package com.telmerex.storage.undo.util;

import com.telmerex.data.CharacterData;
import com.telmerex.distribution.deployer.undo.UndoItemStatus;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.TaxonomyItem;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.util.TCMURI;

/**
 * Holds no state; all work happens in the static method below.
 */
public class TCMURIMapper {


    /**
     * The entity must not be null, since getClass() is called on it. Because isAssignableFrom
     * accepts subclasses, an entity matching several listed types takes the earlier branch.
     */
    public static boolean fillUndoStatusId(Object entity, UndoItemStatus itemStatus) {
        boolean filledId = false;
        // Mapping for id field of UndoItemStatus.
        if (ComponentMeta.class.isAssignableFrom(entity.getClass())) {
            ComponentMeta componentMeta = (ComponentMeta) entity;
            // The item type comes from the entity itself. For example, publication 5 and item 42
            // give new TCMURI(5, 42, getItemType(), 0).
            itemStatus.setId(new TCMURI(componentMeta.getPublicationId(), componentMeta.getItemId(), componentMeta.getItemType(), 0).toString());
            filledId = true;
        } else if (BinaryMeta.class.isAssignableFrom(entity.getClass())) {
            BinaryMeta binaryMeta = (BinaryMeta) entity;
            // Unlike the meta branches above, the item type here is the fixed value 16, not read
            // from the entity.
            itemStatus.setId(new TCMURI(binaryMeta.getPublicationId(), binaryMeta.getItemId(), 16, 0).toString());
            filledId = true;
        } else if (ComponentPresentation.class.isAssignableFrom(entity.getClass())) {
            ComponentPresentation componentPresentation = (ComponentPresentation) entity;
            itemStatus.setId(new TCMURI(componentPresentation.getPublicationId(), componentPresentation.getComponentId(), 16, 0).toString());
            // Both the id and the template id are set, using the same publication id with fixed
            // types 16 and 32.
            itemStatus.setTemplateId(new TCMURI(componentPresentation.getPublicationId(), componentPresentation.getTemplateId(), 32, 0).toString());
            filledId = true;
        } else if (ComponentPresentationMeta.class.isAssignableFrom(entity.getClass())) {
            ComponentPresentationMeta componentPresentationMeta = (ComponentPresentationMeta) entity;
            itemStatus.setId(new TCMURI(componentPresentationMeta.getPublicationId(), componentPresentationMeta.getComponentId(), 16, 0).toString());
            itemStatus.setTemplateId(new TCMURI(componentPresentationMeta.getPublicationId(), componentPresentationMeta.getTemplateId(), 32, 0).toString());
            filledId = true;
        } else if (PageMeta.class.isAssignableFrom(entity.getClass())) {
            PageMeta pageMeta = (PageMeta) entity;
            itemStatus.setId(new TCMURI(pageMeta.getPublicationId(), pageMeta.getItemId(), pageMeta.getItemType(), 0).toString());
            filledId = true;
        } else if (CharacterData.class.isAssignableFrom(entity.getClass())) {
            // We have an issue. The CharacterData objects for file, or StructureGroup, Metadata(?) could have same id with the CharacterData for components.
            CharacterData characterData = (CharacterData) entity;
            // The id is read from getId() rather than an item id, with the fixed type 64.
            itemStatus.setId(new TCMURI(characterData.getPublicationId(), characterData.getId(), 64, 0).toString());
            filledId = true;
        } else if (TemplateMeta.class.isAssignableFrom(entity.getClass())) {
            TemplateMeta templateMeta = (TemplateMeta) entity;
            itemStatus.setId(new TCMURI(templateMeta.getPublicationId(), templateMeta.getItemId(), templateMeta.getItemType(), 0).toString());
            filledId = true;
        } else if (TaxonomyItem.class.isAssignableFrom(entity.getClass())) {
            TaxonomyItem taxonomyItem = (TaxonomyItem) entity;
            // Taxonomy items of any other type set nothing and leave filledId false.
            if (taxonomyItem.getItemType() == 512) {
                itemStatus.setId(new TCMURI(taxonomyItem.getPublicationId(), taxonomyItem.getId(), taxonomyItem.getItemType(), 0).toString());
                filledId = true;
            }
        }

        // On false, itemStatus has not been changed.
        return filledId;
    }
}
