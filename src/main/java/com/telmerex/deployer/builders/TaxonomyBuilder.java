/*
 * Groups deployed and undeployed keyword entities by publication and taxonomy in the inherited
 * repository. It then flattens them into one keyword list and one keyword-metadata list for the
 * transport package. Deploy appends keywords under "ItemList" and metadata under "Meta", while
 * undeploy stores a TaxonomyKey under "Meta". saveToTransportPackage runs after the process calls
 * and empties the repository, so each batch starts fresh.
 */
package com.telmerex.deployer.builders;

import com.telmerex.storage.Keyword;
import com.telmerex.storage.KeywordMeta;
import com.telmerex.storage.TaxonomyItem;
import com.telmerex.transport.transportpackage.TaxonomyKey;
import com.telmerex.util.TCMURI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaxonomyBuilder extends TransportEntityBuilder{

    private static final String ENTITY_KEY_FORMAT = "Keyword[PublicationId=%s,TaxonomyId=%s]";
    private static final String ENTITY_META_KEY_FORMAT = "KeywordMeta[PublicationId=%s]";

	@Override
	public void processDeploy(Object entity) {
	    // Only Keyword and KeywordMeta instances, or their subclasses, are recorded; any other
	    // type is silently ignored.
	    if(Keyword.class.isAssignableFrom(entity.getClass())){
            Keyword taxonomyItem = (Keyword) entity;
            String entityKey = getEntityKey(taxonomyItem);
            Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
            List<Keyword> taxList;
            // The list is created on the first keyword for a key and reused afterwards, so
            // keywords of one publication and taxonomy accumulate in arrival order.
            if(entityMap.containsKey("ItemList")){
                taxList = (List<Keyword>) entityMap.get("ItemList");
            }
            else{
                taxList = new ArrayList<>();
                entityMap.put("ItemList", taxList);
            }
            taxList.add(taxonomyItem);
        }
        else if(KeywordMeta.class.isAssignableFrom(entity.getClass())){
	        KeywordMeta keywordMeta = (KeywordMeta)entity;
            // Metadata keys carry only the publication, so all metadata of one publication shares
            // one list, kept apart from the keyword maps.
            String entityKey = getEntityKey(keywordMeta);
            Map<String, Object> entityMap = getOrCreateEntityMap(entityKey);
            List<KeywordMeta> keywordMetaList;
            if(entityMap.containsKey("Meta")){
                keywordMetaList = (List<KeywordMeta>) entityMap.get("Meta");
            }
            else {
                keywordMetaList = new ArrayList<>();
                entityMap.put("Meta", keywordMetaList);
            }
            keywordMetaList.add(keywordMeta);
        }
	}

    private String getEntityKey(TaxonomyItem taxonomyItem) {
        // Publication 5 and taxonomy 7 give "Keyword[PublicationId=5,TaxonomyId=7]", the same key
        // deploy uses, so deploy and undeploy of one taxonomy land in the same map.
        return String.format(ENTITY_KEY_FORMAT,taxonomyItem.getPublicationId(), taxonomyItem.getTaxonomyId());
    }
    private String getEntityKey(KeywordMeta keywordMeta) {
        return String.format(ENTITY_META_KEY_FORMAT,keywordMeta.getPublicationId());
    }

	@Override
	public void processUndeploy(Object entity) {
        if(Keyword.class.isAssignableFrom(entity.getClass())){
            Keyword keyword = (Keyword)entity;
            String entityKey = getEntityKey(keyword);
            Map<String, Object> entityContent = getOrCreateEntityMap(entityKey);
            // The TaxonomyKey is reused if already present, so a later undeploy under the same key
            // overwrites the id set by an earlier one.
            TaxonomyKey taxonomyTp = getOrCreateEntityMeta(entityContent, TaxonomyKey.class);
            taxonomyTp.setId( new TCMURI(keyword.getPublicationId(),keyword.getId(),512,0));
        }
	}

	@Override
	public void saveToTransportPackage(TransportPackageBuilder builder) {
		List<Keyword> allKeywords = new ArrayList<>();
        List<KeywordMeta> allKeywordMetas = new ArrayList<>();
        for(Map<String, Object> value: getRepository().values()) {
            if (value.get("ItemList") != null) {
                allKeywords.addAll((List<Keyword>)value.get("ItemList"));
            }
            if (value.get("Meta") != null) {
                Object metaForAction = value.get("Meta");
                // "Meta" holds a KeywordMeta list for metadata keys but a TaxonomyKey for
                // undeployed keyword keys, so its runtime type decides how it is collected.
                if (metaForAction instanceof List<?>) {
                    allKeywordMetas.addAll((List<KeywordMeta>)value.get("Meta"));
                }
                else if(metaForAction instanceof TaxonomyKey) {
                    TaxonomyKey taxKey = (TaxonomyKey)metaForAction;
                    TCMURI taxURI = taxKey.getId();
                    // An undeployed keyword is rebuilt from its stored URI, keeping only
                    // publication, item id and item type.
                    Keyword keyword = new Keyword(taxURI.getPublicationId(),taxURI.getItemId());
                    keyword.setId(taxURI.getItemId());
                    keyword.setItemType(taxURI.getItemType());
                    allKeywords.add(keyword);
                }
            }
        }
        builder.addTaxonomy(allKeywords,allKeywordMetas);
        // Clearing after the hand-over keeps these entries from being written again on the next
        // save.
        getRepository().clear();
	}

}
