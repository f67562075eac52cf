/*
 * Deploys and undeploys either a structure-group tree or a keyword taxonomy within one
 * publication, choosing the path by whether the item type equals 4. For structure groups, both
 * directions load every type-4 taxonomy item of the publication, copy them into new StructureGroup
 * objects, compute a new tree by adding or removing entries, then delete all type-4 items and
 * store the computed list. For other taxonomies, prepareForSerialization writes the keywords,
 * their metadata and their relation map to three files and records their paths, which doDeploy
 * later passes to TaxonomyService through a TaxonomyStreamReader. Deploying a keyword taxonomy
 * therefore depends on prepareForSerialization having set those paths first.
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
 * A TaxonomyWorker is used to deploy and undeploy Taxonomies and Structure Groups
 *
 */
public class TaxonomyWorker extends TransactionLogItemWorker {

    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TaxonomyWorker.class);

    /**
     * The serial ID
     */
    private static final long serialVersionUID = 4120977151250225433L;

    /**
     * the content type, used as folder name in the serialization location
     */
    private static final String CONTENT_TYPE = "taxonomies";
    /**
     * publication id of item to process
     */
    private int publicationId;
    /**
     * item id of item to process
     */
    private long itemId;
    /**
     * type of item to process
     */
    private long itemType;
    /**
     * List of {@code Keyword} to process
     */
    private transient List<Keyword> keywords;

    /**
     * Unlike keywords, this list is not transient, so it stays inside the serialized worker and
     * doDeploy can read it directly, while keyword lists are written to separate files instead.
     */
    private List<Keyword> structureGroups;
    /**
     * location to serialized file to deserialize <code>keywords</code> from
     */
    private String keywordItemLocation;

    /**
     * location of serialized KeywordMeta instances
     */
    private String keywordMetaLocation;

    /**
     * location of serialized Map containing the related keywords per keyword
     */
    private String relatedKeywordLocation;

    /**
     * Only one of the two lists is filled: items go to structureGroups when itemType is 4 and to
     * keywords for any other type.
     */
    public TaxonomyWorker(DeployMode mode, String transactionId, int publicationId, long itemId, long itemType, List<Keyword> items) {
        super(mode, transactionId);
        this.publicationId = publicationId;
        this.itemId = itemId;
        this.itemType = itemType;
        // item type 4 is a structure group
        if (itemType == 4L) {
            this.structureGroups = items;
        } else {
            this.keywords = items;
        }
    }

    /**
     * @param mode          the mode of the deployment
     * @param transactionId the transaction id for this worker
     * @param publicationId The publication to which this taxonomy has been deployed
     * @param itemId        The Keyword id of the structure group or category that is to be deleted or undeployed
     * @param itemType      The item type of the unpublishedEntry
     */
    public TaxonomyWorker(DeployMode mode, String transactionId, int publicationId, long itemId, long itemType) {
        // Leaves both item lists null, so prepareForSerialization writes nothing and only the ids,
        // type and mode are kept.
        super(mode, transactionId);
        this.publicationId = publicationId;
        this.itemId = itemId;
        this.itemType = itemType;
    }

    @Override
    protected void doDeploy() throws ProcessingException, StorageException {

        // In the type-4 branch the URI only feeds log and error messages; in the other branch its
        // publication id and item id are handed to TaxonomyService, the item id narrowed to int.
        TCDURI itemURI = new TCDURI(publicationId, itemType, itemId);
        LOG.debug("TaxonomyHandler Deploying taxonomy: " + itemURI.toString());
        if (itemType == 4L) {
            try {
                LOG.debug("Creating the structure group " + itemURI + " in the storage.");
                TaxonomyDAO tDAO = (TaxonomyDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.TAXONOMY, getTransactionId());
                // The whole existing structure-group set of the publication is loaded because the
                // tree is rebuilt and stored as a complete list.
                List<TaxonomyItem> taxItemsToBeDetached = tDAO.findTaxonomiesByType(publicationId, 4);
                // Detach the taxItems and copy them
                List<TaxonomyItem> taxItems = detachTaxonomyItems(taxItemsToBeDetached);
                List<Keyword> newKeywords = structureGroups;
                // Merges the new structure groups into the copied items and returns the full list
                // that will replace what is stored.
                List<TaxonomyItem> updatedItems = TaxonomyUtils.addToTaxonomyTree(taxItems, newKeywords);
                // Every existing type-4 item is deleted before the loop, so afterwards the stored
                // set equals updatedItems; the items stored are the new objects from
                // detachTaxonomyItems, not the instances the DAO returned.
                tDAO.removeTaxonomiesByType(publicationId, 4);
                for (TaxonomyItem taxonomyItem : updatedItems) {
                    tDAO.store(taxonomyItem);
                }
            } catch (ParseException e) {
                // A ParseException from building the tree is wrapped so callers only see
                // StorageException, with the structure group URI in the message.
                throw new StorageException("Failure during storage of structure group " + itemURI, e);
            }

        } else {
            TaxonomyService taxonomyService = new TaxonomyService(getTransactionId(), itemURI.getPublicationId());
            // The three file paths come from prepareForSerialization; the reader reads back the
            // keywords, keyword metadata and relation map written there.
            taxonomyService.store(itemURI.getPublicationId(), (int) itemURI.getItemId(), new TaxonomyStreamReader(new File(keywordItemLocation), new File(keywordMetaLocation), new File(relatedKeywordLocation)));
        }
    }

    @Override
    protected void doUnDeploy() throws ProcessingException, StorageException {
        TCDURI itemURI = new TCDURI(publicationId, itemType, itemId);
        LOG.debug("TaxonomyHandler UnDeploying Taxonomy: " + itemURI.toString());
        if (itemType == 4L) {
            LOG.debug("Removing the structure group " + itemURI + " from storage.");
            TaxonomyDAO tDAO = (TaxonomyDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.TAXONOMY, getTransactionId());
            List<TaxonomyItem> taxItemsToBeDetached = tDAO.findTaxonomiesByType(publicationId, 4);
            // Detach the taxItems and copy them
            List<TaxonomyItem> taxItems = detachTaxonomyItems(taxItemsToBeDetached);
            // Mirrors the deploy path, except the entry identified by itemURI is removed from the
            // copied tree instead of new keywords being added.
            List<TaxonomyItem> updatedItems = TaxonomyUtils.removeFromTaxonomyTree(taxItems, itemURI);
            tDAO.removeTaxonomiesByType(publicationId, 4);
            for (TaxonomyItem taxonomyItem : updatedItems) {
                tDAO.store(taxonomyItem);
            }
        } else {
            TaxonomyService taxonomyService = new TaxonomyService(getTransactionId(), publicationId);
            List<Keyword> foundFacets = taxonomyService.findTaxonomy(publicationId, (int) itemId);
            // A null or empty result means nothing is stored for this taxonomy; the worker then
            // only logs and finishes without throwing.
            if (foundFacets != null && !foundFacets.isEmpty()) {
                taxonomyService.remove(publicationId, (int) itemId);
            } else {
                LOG.debug("Could not undeploy Taxonomy " + itemURI + " because it was not deployed");
            }
        }
    }

    /**
     * Writes the keywords, their metadata and their relations to files
     *
     * @param serializationFile the location to serialize
     * @throws ProcessingException when the keywords cannot be written
     */
    public void prepareForSerialization(File serializationFile) throws ProcessingException {
        // Runs only in deploy mode on a worker whose keywords were set, which means a non-4 item
        // type passed to the first constructor; otherwise no files are written and the path fields
        // keep their previous values.
        if (keywords != null && getMode() == DeployMode.DEPLOY) {
            //sort so that parents with more children always end up in the right place
            Collections.sort(keywords, new KeywordsBackwards());
            String rootLocation = serializationFile.getAbsolutePath();
            // All three files share the folder root / file-safe transaction id / taxonomies; for
            // publication 5 and item 12 the names are tcm_5_12, tcm_5_12_keywordmeta and
            // tcm_5_12_keywordrel.
            keywordItemLocation = rootLocation + File.separator + URIUtils.createFileSafeName(getTransactionId()) +File.separator + CONTENT_TYPE + File.separator + "tcm_" + publicationId + "_" + itemId;
            keywordMetaLocation = rootLocation + File.separator + URIUtils.createFileSafeName(getTransactionId())  +File.separator + CONTENT_TYPE + File.separator + "tcm_" + publicationId + "_" + itemId + "_keywordmeta";
            relatedKeywordLocation = rootLocation + File.separator + URIUtils.createFileSafeName(getTransactionId())  +File.separator + CONTENT_TYPE + File.separator + "tcm_" + publicationId + "_" + itemId + "_keywordrel";
            // Constructing a writer creates its folder but opens no file; a file is created on the
            // first writeObject, so the metadata file appears only when at least one keyword has
            // metadata.
            PersistenceWriter keywordWriter = new PersistenceWriter(keywordItemLocation);
            PersistenceWriter keywordMetaWriter = new PersistenceWriter(keywordMetaLocation);
            PersistenceWriter relatedKeywordWriter = new PersistenceWriter(relatedKeywordLocation);
            try {
                // Holds the URIs whose metadata is already written, so a keyword URI that appears
                // twice gets its metadata written once while the keyword itself is written each
                // time.
                Set<String> keywordMetas = new HashSet<>();
                Map<String, List<KeywordRelation>> taxonomyKeywordRelations = new HashMap<>();
                for (Keyword keyword : keywords) {
                    keywordWriter.writeObject(MapperFactory.mapKeyword(keyword));
                    // Metadata is written only when the keyword has at least one name-value pair.
                    if (!keyword.getKeywordMeta().getNameValues().isEmpty() && !keywordMetas.contains(keyword.getKeywordURI())) {
                        keywordMetaWriter.writeObject(MapperFactory.mapKeywordMeta(keyword));
                        keywordMetas.add(keyword.getKeywordURI());
                    }

                    // Each relation only carries keywordToId, taken from the item id of the
                    // related URI; the map is keyed by keyword URI, so a repeated URI replaces the
                    // earlier list.
                    if (keyword.getRelatedKeywordURIS() != null && keyword.getRelatedKeywordURIS().length > 0) {
                        List<KeywordRelation> keywordRelations = new ArrayList<>();
                        for (String relatedKeyword : keyword.getRelatedKeywordURIS()) {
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
                // The relation map is written once after the loop, even when empty, so the
                // relation file is created on every run of this branch.
                relatedKeywordWriter.writeObject(taxonomyKeywordRelations);
            } catch (ParseException e) {
                throw new ProcessingException("Unable to persist Transaction: " + getTransactionId(), e);
            } catch (StorageException e) {
                throw new ProcessingException("Unable to determine namespace id", e);
            } finally {
                // Clearing keywords in finally, even on failure, makes a repeated call skip the
                // whole branch.
                keywords = null;
                keywordWriter.closeOutput();
                keywordMetaWriter.closeOutput();
                relatedKeywordWriter.closeOutput();
            }
        }
    }

    /**
     * {@code PersistenceWriter} writes Objects to a file
     *
     */
    private class PersistenceWriter {
        /**
         * All three stream layers are kept so closeOutput can close each one and reset them to
         * null.
         */
        private FileOutputStream outputStream;
        private BufferedOutputStream output;
        private ObjectOutputStream objectOut;
        private File persistenceLocation;

        private PersistenceWriter(String persistenceLocation) {
            this.persistenceLocation = new File(persistenceLocation);
            // Creates any missing parent folders up front, before any file is opened.
            this.persistenceLocation.getParentFile().mkdirs();
        }

        private void openOutput() throws ProcessingException {
            try {
                // FileOutputStream replaces any existing file, and ObjectOutputStream writes its
                // stream header as soon as it is constructed.
                outputStream = new FileOutputStream(persistenceLocation);
                output = new BufferedOutputStream(outputStream);
                objectOut = new ObjectOutputStream(output);
            } catch (IOException e) {
                throw new ProcessingException("Unable to persist Transaction: " + getTransactionId(), e);
            }
        }

        private void closeOutput() throws ProcessingException {
            // Does nothing when no file was opened; nulling the fields means a later writeObject
            // would open the file again and overwrite it.
            if (objectOut != null) {
                try {
                    objectOut.close();
                    output.close();
                    outputStream.close();
                    objectOut = null;
                    output = null;
                    outputStream = null;
                } catch (IOException e) {
                    throw new ProcessingException("Unable to persist Transaction: " + getTransactionId(), e);
                }

            }
        }

        private void writeObject(Object object) throws ProcessingException {
            // Opens the file lazily, on the first object written.
            if (objectOut == null) {
                openOutput();
            }

            try {
                // Each call appends one object to the same stream, so the file holds the objects
                // in call order.
                objectOut.writeObject(object);
            } catch (IOException e) {
                throw new ProcessingException("Unable to persist Transaction: " + getTransactionId(), e);
            }
        }

    }

    /**
     * Comparator implementation for {@code List<Keyword>} that orders keywords by the width of
     * their left/right range, narrowest first. A null keyword sorts first.
     */
    private static class KeywordsBackwards implements Comparator<Keyword> {

        @Override
        public int compare(Keyword kw1, Keyword kw2) {

            if (kw1 == null) {
                return -1;
            } else if (kw2 == null) {
                return 1;
            } else {
                // Sorts by range width, right minus left, ascending: for kw1 with left 2 and right
                // 3 (width 1) and kw2 with left 1 and right 10 (width 9) the result is 1 - 9 = -8,
                // so kw1 comes first.
                return (kw1.getKeywordRight() - kw1.getKeywordLeft()) - (kw2.getKeywordRight() - kw2.getKeywordLeft());
            }
        }
    }

    /**
     * Copies the given taxonomy items into new structure group instances.
     *
     * @param taxonomyItemsToBeDetached the items to copy
     * @return the copied items
     */
    private List<TaxonomyItem> detachTaxonomyItems(List<TaxonomyItem> taxonomyItemsToBeDetached) {
        // Builds a new StructureGroup for each item, copying fields one by one; the casts for
        // directory and title require every item passed in to be a StructureGroup, otherwise a
        // ClassCastException is thrown.
        List<TaxonomyItem> result = new ArrayList<>();
        for (TaxonomyItem item : taxonomyItemsToBeDetached) {
            StructureGroup detachedItem = new StructureGroup(item.getNamespaceId(), item.getPublicationId(), item.getTaxonomyId());
            detachedItem.setAbstract(item.isAbstract());
            detachedItem.setDepth(item.getDepth());
            detachedItem.setHasChildren(item.isHasChildren());
            detachedItem.setId(item.getId());
            detachedItem.setItemType(item.getItemType());
            detachedItem.setKey(item.getKey());
            // Keyword relations are rebuilt as new KeywordRelation objects by the helper below
            // instead of being reused from the loaded item.
            detachedItem.setKeywordRelations(detachKeywordRelationFromStructureGroup(item));
            detachedItem.setLeft(item.getLeft());
            detachedItem.setNavigable(item.isNavigable());
            detachedItem.setParent(item.getParent());
            detachedItem.setRelatedItems(item.getRelatedItems());
            detachedItem.setRight(item.getRight());
            detachedItem.setTotalRelatedItems(item.getTotalRelatedItems());
            detachedItem.setDirectory(((StructureGroup) item).getDirectory());
            detachedItem.setTitle(((StructureGroup) item).getTitle());
            result.add(detachedItem);
        }
        return result;
    }

    /**
     * @param item the item whose keyword relations are copied
     * @return the list of detached KeywordRelation instances
     */
    private List<KeywordRelation> detachKeywordRelationFromStructureGroup(TaxonomyItem item) {
        // Each new relation keeps the primary key of the old one and is linked to the item passed
        // in as the argument; an item with no relations yields an empty list.
        List<KeywordRelation> result = new ArrayList<>();
        for (KeywordRelation kr : item.getKeywordRelations()) {
            KeywordRelation newKR = new KeywordRelation();
            newKR.setTaxonomyItem(item);
            newKR.setKeywordRelationPK(kr.getKeywordRelationPK());
            result.add(newKR);
        }
        return result;
    }
}
