/*
 * Deploys and undeploys one taxonomy per worker, handling item type 4 as the publication's
 * structure-group tree and any other type as a keyword taxonomy. For structure groups, the keyword
 * list travels inside the serialized worker. Deploy and undeploy both load every type-4 item, copy
 * it, rebuild the tree in memory, then delete and rewrite the whole set. For other taxonomies,
 * prepareForSerialization must first run in DEPLOY mode. It writes the keywords to three files
 * through PersistenceWriter and records their paths, which doDeploy later passes to
 * TaxonomyService through a TaxonomyStreamReader.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.KeywordRelation;
import com.telmerex.storage.KeywordRelationPK;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.StructureGroup;
import com.telmerex.storage.TaxonomyItem;
import com.telmerex.storage.dao.TaxonomyDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.services.TaxonomyService;
import com.telmerex.storage.util.TaxonomyUtils;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys and undeploys taxonomies and structure groups.
 */
public class TaxonomyWorker extends TransactionLogItemWorker {

    private static final Logger LOG = LoggerFactory.getLogger(TaxonomyWorker.class);

    private static final long serialVersionUID = 4120977151250225433L;

    private static final String CONTENT_TYPE = "taxonomies";

    private int publicationId;
    private long itemId;
    private long itemType;
    /**
     * Transient, so the keyword list stays out of the serialized worker; prepareForSerialization
     * writes it to files instead and then clears it.
     */
    private transient List<Keyword> keywords;
    /**
     * Not transient: structure groups are carried inside the serialized worker and read back in
     * doDeploy.
     */
    private List<Keyword> structureGroups;

    /**
     * Set only by prepareForSerialization. These three paths survive serialization and are the
     * only source of keyword data for a non-structure-group doDeploy, so without that call they
     * stay null.
     */
    private String keywordItemLocation;
    private String keywordMetaLocation;
    private String relatedKeywordLocation;

    public TaxonomyWorker(DeployMode deployMode, String transactionId, int publicationId, long itemId, long itemType, List<Keyword> item ) {
        super(deployMode, transactionId);
        this.publicationId = publicationId;
        this.itemId = itemId;
        this.itemType = itemType;
        // The field that receives the list decides the later path: type 4 keeps it for the
        // in-memory tree merge, and any other type keeps it for file persistence.
        if (itemType == 4){
            this.structureGroups = item;
        }
        else {
            this.keywords = item;
        }
    }

    /**
     * Leaves both keyword lists null, so prepareForSerialization skips its work; doUnDeploy needs
     * only the three ids set here.
     */
    public TaxonomyWorker(DeployMode deployMode, String transactionId,  int publicationId, long itemId, long itemType) {
        super(deployMode, transactionId);
        this.publicationId = publicationId;
        this.itemId = itemId;
        this.itemType = itemType;
    }


    @Override
    protected void doDeploy() throws ProcessingException, StorageException {
        TCDURI itemURI = new TCDURI(this.publicationId, this.itemType, this.itemId);
        LOG.debug("TaxonomyHandler Deploying taxonomy: " + itemURI.toString());

        if (this.itemType == 4) {
            try {
                LOG.debug("Creating the structure group " + itemURI + " in the storage.");

                final TaxonomyDAO tDAO = (TaxonomyDAO) StorageManagerFactory.getDAOForTransaction(this.publicationId, StorageTypeMapping.TAXONOMY, getTransactionId());
                //get all the structure groups from storage.
                List<TaxonomyItem> taxItemsToBeDetached = tDAO.findTaxonomiesByType(this.publicationId, 4);
                List<TaxonomyItem> taxItems = detachTaxonomyItems(taxItemsToBeDetached);

                List<Keyword> newKeywords = this.structureGroups;
                // addToTaxonomyTree merges the new structure groups into the copied tree and
                // returns the full list to persist, not only the changed items.
                final List<TaxonomyItem> updatedItems = TaxonomyUtils.addToTaxonomyTree(taxItems, newKeywords);


                // Every stored type-4 item for the publication is deleted before the merged list
                // is written back, so the loop below must store the complete tree; an item missing
                // from updatedItems would be lost.
                tDAO.removeTaxonomiesByType(this.publicationId, 4);

                for (TaxonomyItem taxonomyItem : updatedItems) {
                    tDAO.store(taxonomyItem);
                }

            }
            catch (ParseException e) {
                // A ParseException from anything in the try block is rethrown as a
                // StorageException naming the item URI.
                throw new StorageException("Failure during storage of structure group " + itemURI, e);
            }
        }
        else {
            TaxonomyService taxonomyService = new TaxonomyService(getTransactionId(), itemURI.getPublicationId());
            // The item id is narrowed to int for the service. The reader streams back the three
            // files written by prepareForSerialization, passed in the order item, meta, relations.
            taxonomyService.store(itemURI.getPublicationId(), (int)itemURI.getItemId(), 
            		new TaxonomyStreamReader(new File(keywordItemLocation), new File(keywordMetaLocation), new File(relatedKeywordLocation)));
        }

    }

    @Override
    protected void doUnDeploy() throws ProcessingException, StorageException {
        TCDURI itemURI = new TCDURI(this.publicationId, this.itemType, this.itemId);
        LOG.debug("TaxonomyHandler UnDeploying Taxonomy: " + itemURI.toString());
        if (this.itemType == 4) {
            LOG.debug("Removing the structure group " + itemURI + " from storage.");

            final TaxonomyDAO tDAO = (TaxonomyDAO) StorageManagerFactory.getDAOForTransaction(this.publicationId, StorageTypeMapping.TAXONOMY, getTransactionId());
            //get all the structure groups from storage.
            List<TaxonomyItem> taxItemsToBeDetached = tDAO.findTaxonomiesByType(this.publicationId, 4);
            List<TaxonomyItem> taxItems = detachTaxonomyItems(taxItemsToBeDetached);
            //remove the specified structure group from the tree.
            final List<TaxonomyItem> updatedItems = TaxonomyUtils.removeFromTaxonomyTree(taxItems, itemURI);

            // The same delete-then-rewrite as deploy: the tree returned without the removed group
            // replaces all stored type-4 items.
            tDAO.removeTaxonomiesByType(this.publicationId, 4);

            for (TaxonomyItem taxonomyItem : updatedItems) {
                tDAO.store(taxonomyItem);
            }
        }
        else {

            TaxonomyService taxonomyService = new TaxonomyService(getTransactionId(), publicationId);
            List<Keyword> foundFacets = taxonomyService.findTaxonomy(this.publicationId, (int) this.itemId);

            // A null or empty result means nothing is stored for this taxonomy, so only a debug
            // line is logged and remove is skipped.
            if(foundFacets == null || foundFacets.isEmpty())
            {
                LOG.debug("Could not undeploy Taxonomy " + itemURI + " because it was not deployed");
            }
            else {
                taxonomyService.remove(publicationId, (int)itemId);
            }
        }
    }

    @Override
    public void prepareForSerialization(File serializationFile) throws ProcessingException {
        // Runs only when a keyword list was given and the mode is DEPLOY; otherwise no files are
        // written and the location fields keep their prior values.
        if (this.keywords != null && getMode() == DeployMode.DEPLOY) {
            // Sorts in place by right minus left, smallest span first. For example, a keyword with
            // left 2 and right 9 (span 7) is written before one with left 1 and right 20 (span
            // 19).
            Collections.sort(keywords, new KeywordsBackwards());

            String rootLocation = serializationFile.getAbsolutePath();
            this.keywordItemLocation = rootLocation + File.separator + URIUtils.createFileSafeName(getTransactionId()) + File.separator + CONTENT_TYPE + File.separator + "tcm_" + this.publicationId + "_" + this.itemId;
            this.keywordMetaLocation = rootLocation + File.separator + URIUtils.createFileSafeName(getTransactionId()) + File.separator + CONTENT_TYPE + File.separator + "tcm_" + this.publicationId + "_" + this.itemId + "_keywordmeta";
            this.relatedKeywordLocation = rootLocation + File.separator + URIUtils.createFileSafeName(getTransactionId()) + File.separator + CONTENT_TYPE + File.separator + "tcm_" + this.publicationId + "_" + this.itemId + "_keywordrel";

            // Construction creates parent directories but opens no file; each file is created on
            // its first write.
            final PersistenceWriter keywordWriter = new PersistenceWriter(this.keywordItemLocation);
            final PersistenceWriter keywordMetaWriter = new PersistenceWriter(this.keywordMetaLocation);
            final PersistenceWriter relatedKeywordWriter = new PersistenceWriter(this.relatedKeywordLocation);
            try {
                Set<String> keywordMetas = new HashSet<String>();
                Map<String, List<KeywordRelation>> taxonomyKeywordRelations = new HashMap<String, List<KeywordRelation>>();

                for (Keyword keyword : keywords) {
                    keywordWriter.writeObject(MapperFactory.mapKeyword(keyword));

                    // Meta is written only for keywords that have name-value pairs, and at most
                    // once per keyword URI, as tracked in keywordMetas.
                    if (!keyword.getKeywordMeta().getNameValues().isEmpty() && !keywordMetas.contains(keyword.getKeywordURI())) {
                        keywordMetaWriter.writeObject(MapperFactory.mapKeywordMeta(keyword));
                        keywordMetas.add(keyword.getKeywordURI());
                    }
                    // Each related URI becomes a relation that carries only the target's item id
                    // in its key. A keyword whose URI repeats replaces the earlier entry in the
                    // map.
                    if (keyword.getRelatedKeywordURIS() != null && keyword.getRelatedKeywordURIS().length > 0) {
                        List<KeywordRelation> keywordRelations = new ArrayList<KeywordRelation>();
                        for (String relatedKeyword : keyword.getRelatedKeywordURIS() ) {
                            TCMURI relatedKeywordURI = new TCMURI(relatedKeyword);
                            KeywordRelation keywordRelation = new KeywordRelation();
                            KeywordRelationPK keywordRelationPK = new KeywordRelationPK();
                            keywordRelationPK.setKeywordToId(relatedKeywordURI.getItemId());
                            keywordRelation.setKeywordRelationPK(keywordRelationPK);
                            keywordRelations.add(keywordRelation);
                        }
                        taxonomyKeywordRelations.put(keyword.getKeywordURI(), keywordRelations);
                    }
                }
                // The whole map is written as a single object after the loop, even when empty, so
                // the relation file is always created.
                relatedKeywordWriter.writeObject(taxonomyKeywordRelations);
            }
            catch (ParseException e) {
                throw new ProcessingException("Unable to persist Transaction: " + getTransactionId(), e);
            }
            finally {
                // Cleared even when writing fails, and all three writers are then closed; a writer
                // that never wrote has nothing open, so its close does nothing.
                this.keywords = null;
                keywordWriter.closeOutput();
                keywordMetaWriter.closeOutput();
                relatedKeywordWriter.closeOutput();
            }
        }
    }

    /**
     * Writes Java-serialized objects to one file, opening the stream lazily on first use and
     * reusing it for every later write until closeOutput.
     */
    private class PersistenceWriter {

        private FileOutputStream outputStream;

        private BufferedOutputStream output;

        private ObjectOutputStream objectOut;

        private File persistenceLocation;

        private PersistenceWriter(String persistenceLocation) {
            this.persistenceLocation = new File(persistenceLocation);
            // Parent directories are created up front; the result of mkdirs is not checked.
            this.persistenceLocation.getParentFile().mkdirs();
        }

        private void openOutput() throws ProcessingException {
            try {
                outputStream = new FileOutputStream(this.persistenceLocation);
                output = new BufferedOutputStream(outputStream);
                objectOut = new ObjectOutputStream(output);
            }
            catch (IOException e) {
                throw new ProcessingException("Unable to persist Transaction: " + getTransactionId(), e);
            }
        }

        private void closeOutput() throws ProcessingException {
            // A null stream means the file was never opened, so there is nothing to close. The
            // fields are reset afterwards, so a second call has no effect.
            if (this.objectOut != null) {
                try {
                    // Closed outermost first, so buffered object data is flushed into the file
                    // before the underlying streams close.
                    this.objectOut.close();
                    this.output.close();
                    this.outputStream.close();

                    this.objectOut = null;
                    this.output = null;
                    this.outputStream = null;
                }
                catch (IOException e) {
                    throw new ProcessingException("Unable to persist Transaction: " + getTransactionId(), e);
                }
            }
        }

        private void writeObject(Object object) throws ProcessingException {
            // Lazy open: the first writeObject creates the file and writes the object stream
            // header.
            if (objectOut == null) {
                openOutput();
            }
            try {
                objectOut.writeObject(object);
            }
            catch (IOException e) {
                throw new ProcessingException("Unable to persist Transaction: " + getTransactionId(), e);
            }
        }

    }

    private static class KeywordsBackwards implements Comparator<Keyword> {
        /**
         * Orders keywords by the span between their right and left values, smallest span first;
         * null keywords come before any other.
         */
        public int compare(Keyword o1, Keyword o2) {

            if (o1 == null) {
                return -1;
            }
            else if (o2 == null) {
                return 1;
            }
            else {
                // Example: spans 7 and 19 give 7 - 19 = -12, so the first keyword sorts earlier.
                return (o1.getKeywordRight() - o1.getKeywordLeft()) - (o2.getKeywordRight() - o2.getKeywordLeft());
            }
        }
    }

    /**
     * Method used to detach the TaxonomyItems from the DB so that they may be modified.
     */
    private List<TaxonomyItem> detachTaxonomyItems(List<TaxonomyItem> items) {
    	List<TaxonomyItem> result = new ArrayList<TaxonomyItem>();
    	TaxonomyItem detachedItem;
    	for(TaxonomyItem item : items) {
    		// Each copy is a new StructureGroup, and the casts below require every loaded item to
    		// be a StructureGroup; any other subtype would throw ClassCastException.
    		detachedItem = new StructureGroup(item.getPublicationId(), item.getTaxonomyId());
    		detachedItem.setAbstract(item.isAbstract());
    		detachedItem.setDepth(item.getDepth());
    		detachedItem.setHasChildren(item.isHasChildren());
    		detachedItem.setId(item.getId());
    		detachedItem.setItemType(item.getItemType());
    		detachedItem.setKey(item.getKey());
    		// Relations are rebuilt as new objects rather than reused from the loaded item.
    		detachedItem.setKeywordRelations(detachKeywordRelationFromStructureGroup(item));
    		detachedItem.setLeft(item.getLeft());
    		detachedItem.setNavigable(item.isNavigable());
    		detachedItem.setParent(item.getParent());
    		detachedItem.setRelatedItems(item.getRelatedItems());
    		detachedItem.setRight(item.getRight());
    		detachedItem.setTotalRelatedItems(item.getTotalRelatedItems());
    		//set structureGroup specific fields
    		((StructureGroup)detachedItem).setDirectory(((StructureGroup)item).getDirectory());
    		((StructureGroup)detachedItem).setTitle(((StructureGroup)item).getTitle());

    		result.add(detachedItem);
    	}
    	return result;
    }

    private List<KeywordRelation> detachKeywordRelationFromStructureGroup(TaxonomyItem item) {
    	List<KeywordRelation> result = new ArrayList<KeywordRelation>();
    	KeywordRelation newKR;
    	// Each new relation keeps the loaded relation's primary key object and is linked to the
    	// item passed in; an item with no relations yields an empty list.
    	for(KeywordRelation kr : item.getKeywordRelations()) {
    		newKR = new KeywordRelation();
    		newKR.setTaxonomyItem(item);
    		newKR.setKeywordRelationPK(kr.getKeywordRelationPK());
    		result.add(newKR);
    		
    	}
    	
    	return result;
    }
}
