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
import java.io.FileNotFoundException;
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
 * Executes an operation on Taxonomies.
 * 
 *
 */
public class TaxonomyWorker extends TransactionLogItemWorker {

	/** UID. */
	private static final long serialVersionUID = 4120977151250225433L;

	/** The local content type for this task. */
	private static final String	CONTENT_TYPE	= "taxonomies";

	/** The logger. */
	private static final Logger	log				= LoggerFactory.getLogger(TaxonomyWorker.class);

	private int publicationId;
	private long itemId;
	private long itemType;
	/**
	 * Not serialized with the worker. prepareForSerialization writes the keywords to their own
	 * files and then sets this field to null.
	 */
	private transient List<Keyword> keywords;
	private List<Keyword> structureGroups;
	/**
	 * The three locations are set only by prepareForSerialization in deploy mode with keywords
	 * present. The keyword branch of doDeploy builds Files from them, and a null path there throws
	 * NullPointerException.
	 */
	private String keywordItemLocation;
	private String keywordMetaLocation;
	private String relatedKeywordLocation;



	/**
	 * Constructs a TaxonomyWorker for deployment
	 * 
	 * @param mode
	 *            specifies deploy or undeploy
	 * @param transactionId
	 *            specifies the transaction the are process from
	 * @param publicationId
	 *            publication id
	 * @param itemId
	 *            item id
	 * @param itemType
	 *            item type
	 * @param item
	 *            the item to deploy
	 */
	public TaxonomyWorker(final DeployMode mode, final String transactionId, final int publicationId, final long itemId, final long itemType, final
			List<Keyword> item) {
		super(mode, transactionId);
		this.publicationId = publicationId;
		this.itemId = itemId;
		this.itemType = itemType;
		// item type 4 denotes structure groups
		if (itemType == 4L) {
			// Structure groups stay in this serialized field. Any other type goes to the transient
			// keywords field.
			this.structureGroups = item;
		} else {
			this.keywords = item;
		}
	}

	/**
	 * Constructs a TaxonomyWorker for undeployment
	 * 
	 * @param mode
	 *            specifies deploy or undeploy
	 * @param transactionId
	 *            specifies the transaction the are process from
	 * @param publicationId
	 *            publication id
	 * @param itemId
	 *            item id
	 * @param itemType
	 *            item type
	 */
	public TaxonomyWorker(final DeployMode mode, final String transactionId, final int publicationId, final long itemId, final long itemType) {
		super(mode, transactionId);
		this.publicationId = publicationId;
		this.itemId = itemId;
		this.itemType = itemType;
	}

	@Override
	protected void doDeploy() throws ProcessingException, StorageException {
		TCDURI itemURI = new TCDURI(publicationId, itemType, itemId);
		log.debug("TaxonomyHandler Deploying taxonomy: " + itemURI.toString()); //$NON-NLS-1$
		if (itemType == 4L) {
			try {
				log.debug("Creating the structure group " + itemURI + " in the storage.");
				TaxonomyDAO tDAO = (TaxonomyDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.TAXONOMY, getTransactionId());
				// Every structure group of the publication is loaded. Adding a node shifts the
				// left and right values of many others, so the whole tree is rebuilt.
				List<TaxonomyItem> taxItemsToBeDetached = tDAO.findTaxonomiesByType(publicationId, 4);
				// The tree is rebuilt from new StructureGroup copies, which are what get stored
				// after the stored rows are removed.
				List<TaxonomyItem> taxItems = detachTaxonomyItems(taxItemsToBeDetached);
				List<Keyword> newKeywords = structureGroups;
				List<TaxonomyItem> updatedItems = TaxonomyUtils.addToTaxonomyTree(taxItems, newKeywords);
				//Save the tree to the database overwriting the old tree. What we are in fact trying to do is
				//overwrite the left and right values of each node in the tree.
				tDAO.removeTaxonomiesByType(publicationId, 4);
				for(TaxonomyItem taxonomyItem : updatedItems) {
					tDAO.store(taxonomyItem);
				}
			} catch (ParseException e) {
				throw new StorageException("Failure during storage of structure group " + itemURI, e);
			}
		} else {
			TaxonomyService taxonomyService = new TaxonomyService(getTransactionId(), itemURI.getPublicationId());
			// The cast keeps only the low 32 bits of itemId. Ids above Integer.MAX_VALUE would
			// wrap.
			taxonomyService.store(itemURI.getPublicationId(), (int)itemURI.getItemId(), 
					new TaxonomyStreamReader(new File(keywordItemLocation), new File(keywordMetaLocation), 
					new File(relatedKeywordLocation)));			
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doUnDeploy() throws ProcessingException, StorageException {
		TCDURI itemURI = new TCDURI(publicationId, itemType, itemId);
		log.debug("TaxonomyHandler UnDeploying Taxonomy: " + itemURI.toString()); //$NON-NLS-1$
		if (itemType == 4L) {
			log.debug("Removing the structure group " + itemURI + " from storage.");
			TaxonomyDAO tDAO = (TaxonomyDAO)StorageManagerFactory.getDAOForTransaction(
					publicationId, StorageTypeMapping.TAXONOMY, getTransactionId());
			// Same full-tree rebuild as deploy: load all type-4 items, copy them, drop the removed
			// node, then delete and re-store the rest.
			List<TaxonomyItem> taxItemsToBeDetached = tDAO.findTaxonomiesByType(publicationId, 4);
			List<TaxonomyItem> taxItems = detachTaxonomyItems(taxItemsToBeDetached);			
			//updatedItems represent the tree that will be stored after this operation has run
			List<TaxonomyItem> updatedItems = TaxonomyUtils.removeFromTaxonomyTree(taxItems, itemURI);
			//Save the tree to the database overwriting the old tree. What we are in fact trying to do is
			//overwrite the left and right values of each node in the tree.
			tDAO.removeTaxonomiesByType(publicationId, 4);
			for(TaxonomyItem taxonomyItem : updatedItems) {
				tDAO.store(taxonomyItem);
			}		
		} else {
			TaxonomyService taxonomyService = new TaxonomyService(getTransactionId(), publicationId);		
			List<Keyword> foundFacets = taxonomyService.findTaxonomy(publicationId, (int)itemId);
			// A null or empty lookup counts as not deployed. It is only logged and is not an
			// error.
			if(foundFacets != null && !foundFacets.isEmpty()) {
				taxonomyService.remove(publicationId, (int)itemId);
			} else {
				log.debug("Could not undeploy Taxonomy " + itemURI + " because it was not deployed");
			}
		}

	}

	/**
	 * Serializes the taxonomy keywords, their metadata and relations to files below the specific serialization file.
	 * 
	 * @param serializationFile - the file to be used to store the transaction item worker.
	 */
	@Override
	public void prepareForSerialization(File serializationFile) throws ProcessingException {
		// keywords may be null, for example in case of undeploy where we don't set keywords
		if (keywords != null && getMode() == DeployMode.DEPLOY) {
			// Keywords are sorted by subtree span (right minus left), so leaves are written first
			// and the root last. Example: left 3, right 4 gives 1; left 1, right 20 gives 19.
			Collections.sort(keywords, new KeywordsBackwards());			
			String rootLocation = serializationFile.getAbsolutePath();
			keywordItemLocation = rootLocation + File.separator + URIUtils.createFileSafeName(getTransactionId()) + File.separator + CONTENT_TYPE + 
					 File.separator + "tcm_" + publicationId + "_" + itemId;
			keywordMetaLocation = rootLocation + File.separator + URIUtils.createFileSafeName(getTransactionId()) + File.separator + CONTENT_TYPE + 
					 File.separator + "tcm_" + publicationId + "_" + itemId + "_keywordmeta";
			relatedKeywordLocation = rootLocation + File.separator + URIUtils.createFileSafeName(getTransactionId()) + File.separator + CONTENT_TYPE + 
					 File.separator + "tcm_" + publicationId + "_" + itemId + "_keywordrel";
			
			// Writers open their file lazily on the first write. With no keywords, the keyword and
			// meta files are never created.
			PersistenceWriter keywordWriter = new PersistenceWriter(keywordItemLocation);
			PersistenceWriter keywordMetaWriter = new PersistenceWriter(keywordMetaLocation);
			PersistenceWriter relatedKeywordWriter = new PersistenceWriter(relatedKeywordLocation);			
			try {
				Set<String> keywordMetas = new HashSet<String>(); 
				Map<String,List<KeywordRelation>> taxonomyKeywordRelations = new HashMap<String,List<KeywordRelation>>();
				for (Keyword keyword : keywords) {
					keywordWriter.writeObject(MapperFactory.mapKeyword(keyword));					
					// getKeywordMeta() must not return null. Metadata is written once per keyword
					// URI, and only when it has name/value pairs.
					if(!keyword.getKeywordMeta().getNameValues().isEmpty() && !keywordMetas.contains(keyword.getKeywordURI())) {
						keywordMetaWriter.writeObject(MapperFactory.mapKeywordMeta(keyword));
						keywordMetas.add(keyword.getKeywordURI());
					}
					if(keyword.getRelatedKeywordURIS() != null && keyword.getRelatedKeywordURIS().length > 0) {
						List<KeywordRelation> keywordRelations = new ArrayList<KeywordRelation>();
						for(String relatedKeyword : keyword.getRelatedKeywordURIS()) {
							TCMURI relatedKeywordURI = new TCMURI(relatedKeyword);
							KeywordRelation keywordRelation = new KeywordRelation();
							KeywordRelationPK keywordRelationPK = new KeywordRelationPK();
							// Only the target id is filled in. The source keyword is carried by
							// the map key.
							keywordRelationPK.setKeywordToId(relatedKeywordURI.getItemId());
							keywordRelation.setKeywordRelationPK(keywordRelationPK);							
							keywordRelations.add(keywordRelation);
						}					
						// A later keyword with the same URI replaces the earlier relation list.
						taxonomyKeywordRelations.put(keyword.getKeywordURI(), keywordRelations);
					}

				}
				// All relations go out as one map, after the loop. The relation file is written
				// even when the map is empty.
				relatedKeywordWriter.writeObject(taxonomyKeywordRelations);
			} catch (ParseException e) {
				throw new ProcessingException("Unable to persist Transaction: " + getTransactionId(), e);
			} finally {
				// The keywords are dropped even on failure. Only the file locations survive into
				// the serialized worker.
				keywords = null;
				keywordWriter.closeOutput();
				keywordMetaWriter.closeOutput();
				relatedKeywordWriter.closeOutput();
			}
		}
	}		

	

	/**
	 * Writes an object graph with {@link ObjectOutputStream} to a file to
	 * support persistence of item workers for deferred processing.
	 * 
	 */
	private class PersistenceWriter {
		private FileOutputStream outputStream;
		private BufferedOutputStream output;
		private ObjectOutputStream objectOut;
		private File persistenceLocation;

		/**
		 * Creates an writer for the specified location.
		 * 
		 * @param persistenceLocation
		 *            the target location
		 */
		private PersistenceWriter(String persistenceLocation) {
			this.persistenceLocation = new File(persistenceLocation);
			// The path always contains separators, so getParentFile() is non-null here.
			this.persistenceLocation.getParentFile().mkdirs(); // make sure path
			// exists.
		}

		/**
		 * Opens the writer's {@link ObjectOutputStream}
		 * 
		 * @throws ProcessingException
		 *             if the writer cannot be opened
		 */
		private void openOutput() throws ProcessingException {
			try {
				this.outputStream = new FileOutputStream(this.persistenceLocation);
				this.output = new BufferedOutputStream(this.outputStream);
				this.objectOut = new ObjectOutputStream(this.output);
			} catch (FileNotFoundException e) {
				throw new ProcessingException("Unable to persist Transaction: " + getTransactionId(), e);
			} catch (IOException e) {
				throw new ProcessingException("Unable to persist Transaction: " + getTransactionId(), e);
			}

		}

		/**
		 * Closes the writer's {@link ObjectOutputStream}
		 * 
		 * @throws ProcessingException
		 *             if the writer cannot be closed
		 */
		private void closeOutput() throws ProcessingException {
			// Does nothing if the writer was never opened. Nulling the streams lets a later
			// writeObject reopen the file, which truncates it.
			if (this.objectOut != null) {
				try {
					this.objectOut.close();
					this.output.close();
					this.outputStream.close();
					this.objectOut = null;
					this.output = null;
					this.outputStream = null;
				} catch (FileNotFoundException e) {
					throw new ProcessingException("Unable to persist Transaction: " + getTransactionId(), e);
				} catch (IOException e) {
					throw new ProcessingException("Unable to persist Transaction: " + getTransactionId(), e);
				}
			}
		}

		/**
		 * Writes the specified object to the targeted persistence location
		 * 
		 * @param object
		 * @throws ProcessingException
		 */
		private void writeObject(Object object) throws ProcessingException {
			// Opening here rather than in the constructor means files with nothing to write are
			// never created.
			if (this.objectOut == null) {
				openOutput();
			}
			try {
				objectOut.writeObject(object);
			} catch (IOException e) {
				throw new ProcessingException("Unable to persist Transaction: " + getTransactionId(), e);
			}
		}
	}
	
	 /**
	 * Compares keywords to sort them from low subtree size to high subtree size.
	 * 
	 */
	private static class KeywordsBackwards implements java.util.Comparator<Keyword> {

		/**
		 * Supports sorting tree from low to high
		 * 
		 * @param first the first keyword
		 * @param second the second keyword
		 * 
		 * @return the difference between the sub-tree sizes of the keywords.
		 */
		public int compare(Keyword first, Keyword second) {
				// Null keywords order before non-null ones.
				if (first == null) {
					return -1;
				} else if (second == null) {
					return 1;
				} 
				
				// The span right minus left grows with the number of nodes below the keyword.
				return (first.getKeywordRight() - first.getKeywordLeft()) - 
					(second.getKeywordRight() - second.getKeywordLeft());			
		}
	}

	/**
	 * Detaches the filtered taxonomy items from a particular taxonomy
	 * @param taxonomyItems the filtered taxonomy items
	 * @return a list of {@link StructureGroup}
	 */
	private List<TaxonomyItem> detachTaxonomyItems(List<TaxonomyItem> taxonomyItems) {
		List<TaxonomyItem> result = new ArrayList<TaxonomyItem>();
		for(TaxonomyItem item : taxonomyItems) {
			// Each loaded item is copied field by field into a new StructureGroup.
			StructureGroup detachedItem = new StructureGroup(item.getPublicationId(), item.getTaxonomyId());
			detachedItem.setAbstract(item.isAbstract());
			detachedItem.setDepth(item.getDepth());
			detachedItem.setHasChildren(item.isHasChildren());
			detachedItem.setId(item.getId());
			detachedItem.setItemType(item.getItemType());
			detachedItem.setKey(item.getKey());
			detachedItem.setKeywordRelations(detachKeywordRelationFromStructureGroup(item));
			detachedItem.setLeft(item.getLeft());
			detachedItem.setNavigable(item.isNavigable());
			detachedItem.setParent(item.getParent());
			detachedItem.setRelatedItems(item.getRelatedItems());
			detachedItem.setRight(item.getRight());
			detachedItem.setTotalRelatedItems(item.getTotalRelatedItems());
			// Assumes every type-4 item is a StructureGroup. Any other type throws
			// ClassCastException.
			detachedItem.setDirectory(((StructureGroup)item).getDirectory());
			detachedItem.setTitle(((StructureGroup)item).getTitle());
			result.add(detachedItem);
		}
		
		return result;
		
	}
	
	/**
	 * Builds a new KeywordRelation per relation. Each one reuses the existing primary key object
	 * and points at the item passed in.
	 */
	private List<KeywordRelation> detachKeywordRelationFromStructureGroup(TaxonomyItem item) {
		List<KeywordRelation> result = new ArrayList<KeywordRelation>();
		for(KeywordRelation kr : item.getKeywordRelations()) {
			KeywordRelation newKR = new KeywordRelation();
			newKR.setTaxonomyItem(item);
			newKR.setKeywordRelationPK(kr.getKeywordRelationPK());
			result.add(newKR);
		}
		return result;
	}
}
