package com.telmerex.storage.undo;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;
import com.telmerex.distribution.deployer.undo.FailureReason;
import com.telmerex.distribution.deployer.undo.UndoItemStatus;
import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.KeywordMeta;
import com.telmerex.storage.Publication;
import com.telmerex.storage.PublicationMapping;
import com.telmerex.storage.ReferenceEntry;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.TaxonomyItem;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.PublicationDAO;
import com.telmerex.storage.dao.PublicationMappingDAO;
import com.telmerex.storage.dao.undo.UndoLogItemDAO;
import com.telmerex.storage.dao.undo.UndoTransactionDAO;
import com.telmerex.storage.model.undo.UndoLogItem;
import com.telmerex.storage.model.undo.UndoStatus;
import com.telmerex.storage.model.undo.UndoTransaction;
import com.telmerex.storage.persistence.undo.UndoHandlingException;
import com.telmerex.storage.persistence.undo.UndoItemState;
import com.telmerex.storage.persistence.undo.methodhandlers.ExecuteAnnotationOperation;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.transaction.TransactionLog;
import com.telmerex.storage.undo.util.TCMURIMapper;
import com.telmerex.storage.util.DAOUtil;
import com.telmerex.wrapper.model.WrapperKey;
import com.telmerex.wrapper.utils.MethodHandlerUtils;
import com.telmerex.wrapper.utils.ObjectKeyBuilder;
import com.telmerex.wrapper.utils.PublicationMappingUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telmerex.storage.StorageTypeMapping.PUBLICATION_MAPPING;
import static com.telmerex.storage.persistence.undo.UndoTypeMapping.UNDO_LOG_ITEM;
import static com.telmerex.storage.persistence.undo.UndoTypeMapping.UNDO_TRANSACTION;

/**
 * Main service for undo transactions.
 */
public class UndoServiceImpl implements UndoService {

    private static final Logger LOG = LoggerFactory.getLogger(UndoServiceImpl.class);

    // Storage id of the undo database
    private static final String UNDO_DATASOURCE = "internal_cd_undo_db";

    /**
     * Per-thread cache of the last undo transaction handed out. It is reused only for a matching
     * transaction id, and update() clears it when a transaction ends.
     */
    private static ThreadLocal<UndoTransaction> currentUndoTransaction = new ThreadLocal<UndoTransaction>();

    /**
     * Persists an UndoTransaction object for the given Undo transaction into the Storage, through DAO
     *
     * @param undoTransaction the transaction to be persisted
     * @throws UndoHandlingException
     */
    private void persistUndoTransaction(UndoTransaction undoTransaction) throws UndoHandlingException {
        LOG.trace("persistUndoTransaction: undoTransaction={}", undoTransaction);

        try {
            if (undoTransaction != null) {
                UndoTransactionDAO undoTransactionDAO =
                        (UndoTransactionDAO) DAOUtil.getRightDAO(UNDO_DATASOURCE, UNDO_TRANSACTION.getConfigurationName());

                // This lookup by transaction id decides between update and insert. The lookup and
                // the write are separate calls.
                UndoTransaction retrievedUndoTransaction = undoTransactionDAO.findByPrimaryKey(undoTransaction.getTransactionId());

                if (retrievedUndoTransaction != null) {
                    LOG.debug("UndoTransaction already exists, updating with {}", undoTransaction);
                    undoTransactionDAO.update(undoTransaction);
                }
                else {
                    LOG.debug("UndoTransaction doesn't exist, creating {}", undoTransaction);
                    undoTransactionDAO.store(undoTransaction);
                }
            }
            else {
                LOG.debug("UndoTransaction to be persisted is null!");
            }
        }
        catch (StorageException e) {
            // Storage failures are rethrown as UndoHandlingException with the cause kept.
            LOG.error("StorageException occurred while persisting UndoTransaction", e);
            throw new UndoHandlingException("StorageException occurred while persisting UndoTransaction: " + e.getMessage(), e);
        }
    }

    /**
     * Reserve new Undo publication id mapping.
     *
     * @param undoTransaction The current undo transaction
     * @param realPublicationId The real pub id
     * @return The virtual pub id for the undo transaction
     */
    @Override
    public Integer reserveNewUndoPublicationId(UndoTransaction undoTransaction, Integer realPublicationId) {
        // The mapping is recorded in this transaction's own mapping list and tied to its
        // transaction id in the undo datasource.
        return PublicationMappingUtils.reserveNewVirtualPublicationId(
                new WrapperKey(undoTransaction.getPublicationMappings(),
                               undoTransaction.getTransactionId(), UNDO_DATASOURCE), realPublicationId);
    }

    /**
     * @return current UndoTransaction for the current LocalThreadTransaction
     * @throws UndoHandlingException
     */
    @Override
    public UndoTransaction getCurrentUndoTransaction() throws UndoHandlingException {
        // With no transaction log on this thread, null is returned and the cache is left
        // untouched.
        TransactionLog transactionLog = LocalThreadTransaction.get();
        UndoTransaction undoTransaction = null;

        if (transactionLog != null) {
            // Get UndoTransaction. If there is none for a non-null transaction, one is created.
            undoTransaction = getCurrentUndoTransaction(transactionLog.getTransactionId());
            if (undoTransaction == null) {
                undoTransaction = createUndoTransaction(transactionLog.getTransactionId());
            }

            // Caching here lets later calls with the same id skip the storage lookup and the
            // loading of children.
            currentUndoTransaction.set(undoTransaction);
        }

        return undoTransaction;
    }

    /**
     * Get an UndoTransaction for a given transaction id.
     *
     * @param transactionId id of transaction.
     * @return UndoTransaction whose transaction id matches.
     * @throws UndoHandlingException
     */
    private UndoTransaction getCurrentUndoTransaction(String transactionId) throws UndoHandlingException {
        UndoTransaction undoTransaction = currentUndoTransaction.get();
        // A cached transaction is used only when its id matches; a null id always goes to storage.
        // A transaction fetched from storage here does not replace the cache.
        if (undoTransaction == null || transactionId == null ||
            !transactionId.equals(undoTransaction.getTransactionId())) {
            undoTransaction = getTransactionFromStorage(transactionId);
        }
        return undoTransaction;
    }

    /**
     * Reserves the publication mapping for the object's publication and stores an UndoLogItem for the object.
     *
     * @param undoTransaction The undo transaction
     * @param objectKey       The object key
     * @param state           The undo state of the item
     * @throws StorageException
     */
    @Override
    public void initializeMappingAndStoreUndoLogItem(UndoTransaction undoTransaction, String objectKey,
                                                     UndoItemState state) throws StorageException {
        if (undoTransaction != null) {

        	// Values of zero or below are not publication ids. No mapping is reserved for them,
        	// but the log item is still stored.
        	int publicationId = ObjectKeyBuilder.getPublicationIdOrTechnicalKey(objectKey);
        	//Only positive publication ids need to be stored in UndoTransaction
        	if (publicationId > 0) {
	            // Reserve new publication id (stores in UndoTransaction)
	            PublicationMappingUtils.reserveNewVirtualPublicationId(
	                    new WrapperKey(undoTransaction.getPublicationMappings(),
	                                   undoTransaction.getTransactionId(), UNDO_DATASOURCE), publicationId);
        	}
            // Store UndoLogItem
            storeUndoLogItem(objectKey, state);
        }
        else {
            // Without an undo transaction nothing is recorded, neither a mapping nor a log item.
            LOG.debug("No undo transaction was specified so couldn't store a log item for objectKey {}", objectKey);
        }
    }


    /**
     * Create and store new UndoLogItem object based on objectKey and UndoItem state.
     *
     * @param objectKey
     * @param undoItemState
     */
    private void storeUndoLogItem(String objectKey, UndoItemState undoItemState) throws StorageException {
        UndoLogItem item = new UndoLogItem();
        item.setObjectKey(objectKey);
        // The transaction id comes from the thread, not from the undoTransaction passed to the
        // caller. The two match only when the caller passes the thread's current transaction.
        item.setTransactionId(LocalThreadTransaction.getTransactionId());
        item.setUndoState(undoItemState.getIntValue());

        getUndoLogItemDAO().store(item);
        LOG.debug("Stored undoLogItem in the database: {}", item);
    }

    /**
     * Create an UndoTransaction object with the given transactionID and persists the object.
     *
     * @param transactionId transactionID for the new UndoTransaction
     * @return created UndoTransaction
     * @throws UndoHandlingException
     */
    private UndoTransaction createUndoTransaction(String transactionId) throws UndoHandlingException {
        LOG.trace("createUndoTransaction: transactionId={}", transactionId);

        UndoTransaction undoTransaction = new UndoTransaction();
        undoTransaction.setTransactionId(transactionId);
        // This creation date is what later reports use as the reverted or subsequent transaction
        // date.
        undoTransaction.setCreationDate(new Date());
        persistUndoTransaction(undoTransaction);
        return undoTransaction;
    }


    /**
     * Get UndoTransaction instance from Storage for given transactionId.
     *
     * @param transactionId to specify the UndoTransaction instance
     * @return UndoTransaction object with given transactionId
     * @throws UndoHandlingException
     */
    private UndoTransaction getTransactionFromStorage(String transactionId) throws UndoHandlingException {
        UndoTransaction undoTransaction = null;
        try {
            UndoTransactionDAO undoTransactionDAO =
                    (UndoTransactionDAO) DAOUtil.getRightDAO(UNDO_DATASOURCE, UNDO_TRANSACTION.getConfigurationName());
            undoTransaction = undoTransactionDAO.findByPrimaryKey(transactionId);

            // Children are loaded on every fetch from storage, so the result reflects the log
            // items and mappings stored at this moment.
            if (undoTransaction != null) {
                LOG.debug("Found UndoTransaction object in storage: {}.", undoTransaction);

                // lazy load UndoLogItems and PublicationMappings
                loadUndoTransactionChildren(undoTransaction);
            }
            else {
                LOG.debug("Couldn't find the requested UndoTransaction: {}.", transactionId);
            }

            return undoTransaction;
        }
        catch (StorageException e) {
            LOG.error("StorageException occurred while retrieving UndoTransaction!", e);
            throw new UndoHandlingException("StorageException occurred while retrieving UndoTransaction: " + e.getMessage(), e);
        }
    }


    /**
     * Lazy load UndoLogItems and PublicationMappings for a given UndoTransaction.
     *
     * @param undoTransaction    UndoTransaction instance that will be loaded
     * @throws StorageException
     */
    private void loadUndoTransactionChildren(UndoTransaction undoTransaction) throws StorageException {
        LOG.debug("Loading undo log items and publication mappings for undo transaction id {}.",
                  undoTransaction.getTransactionId());

        // Lazy load the UndoLogItems
        UndoLogItemDAO uliDAO = (UndoLogItemDAO) DAOUtil.getRightDAO(UNDO_DATASOURCE, UNDO_LOG_ITEM.getConfigurationName());
        undoTransaction.setUndoLogItems(uliDAO.findByTransactionId(undoTransaction.getTransactionId()));

        // same for publication mappings
        PublicationMappingDAO pspmDAO =
                (PublicationMappingDAO) DAOUtil.getRightDAO(UNDO_DATASOURCE, PUBLICATION_MAPPING.getConfigurationName());
        // Publication mappings are stored with the transaction id as their mapping key.
        undoTransaction.setPublicationMappings(pspmDAO.findByMappingKey(undoTransaction.getTransactionId()));
    }


    /**
     * This creates and populates the UndoStatus instance that represents eligible entities for deploy and undeploy
     * activity.
     *
     * @param transactionId Get UndoStatus instance of this transaction
     * @return UndoStatus
     * @throws UndoHandlingException
     */
    @Override
    public UndoStatus getEligibleEntitiesForUndo(String transactionId) throws UndoHandlingException {
        LOG.trace("getEligibleEntitiesForUndo, transactionId={}", transactionId);
        try {
            UndoTransaction undoTransaction = getCurrentUndoTransaction(transactionId);

            // A status is returned whenever no exception occurs; failures are expressed through
            // its report reason.
            UndoStatus undoStatus = new UndoStatus(transactionId);

            if (undoTransaction != null) {
                boolean isUndoFailed = false;

                // Process items against any subsequent transactions
                for (UndoLogItem undoLogItem : undoTransaction.getUndoLogItems()) {
                    LOG.trace("Processing: {}", undoLogItem);
                    List<UndoTransaction> subsequentTransactions = getSubsequentTransactions(undoLogItem, undoTransaction);
                    LOG.trace("Subsequent transactions for {}: {}", undoLogItem, subsequentTransactions);

                    if (subsequentTransactions != null && !subsequentTransactions.isEmpty()) {
                        // Items changed again by later transactions are only reported. They are
                        // not added to the undo list and are neither published nor unpublished.
                        processItemWithSubsequent(undoStatus, undoLogItem, subsequentTransactions);
                    }
                    else {
                        // Added before processing, so the item that stops the walk is also in the
                        // to-be-undone list.
                        undoStatus.addLogItemToBeUndone(undoLogItem);
                        // True only when a modified or removed item has no earlier content in the
                        // undo store.
                        isUndoFailed = processItem(undoStatus, undoLogItem, undoTransaction);
                    }

                    if (isUndoFailed) break;
                }

                if (isUndoFailed) {
                    // Enforces undoable to be false
                    undoStatus.setUndoReportReason(FailureReason.NO_CONTENT.toString());
                }
            }
            else {
                LOG.debug("No UndoTransaction for transaction {}", LocalThreadTransaction.getTransactionId());
                undoStatus.setUndoReportReason(FailureReason.NO_TRANSACTION.toString());
            }

            return undoStatus;
        }
        catch (StorageException e) {
            LOG.error("StorageException occurred while retrieving eligible entities for undo!", e);
            throw new UndoHandlingException("StorageException occurred while retrieving UndoTransaction: " + e.getMessage(), e);
        }
        catch (Exception e) {
            LOG.error("Error occurred while retrieving eligible entities for undo!", e);
            throw new UndoHandlingException("Error trying to get eligible entities for undo: " + e.getMessage(), e);
        }
    }

    /**
     * Processes the given undo log item, which has some subsequent transactions.
     *
     * @param undoStatus              UndoStatus instance that will be populated
     * @param undoLogItem             The work item to be processed
     * @param subsequentTransactions  Subsequent transactions related with the given item
     * @throws InstantiationException
     */
    private void processItemWithSubsequent(UndoStatus undoStatus, UndoLogItem undoLogItem,
                                           List<UndoTransaction> subsequentTransactions)
            throws ClassNotFoundException, InvocationTargetException, InstantiationException, IllegalAccessException, NoSuchMethodException {
        if (LOG.isTraceEnabled()) {
            LOG.trace("processItemWithSubsequent: undoStatus={}, undoLogItem={}, subsequentTransactions={}", new Object[]{undoStatus, undoLogItem, subsequentTransactions});
        }

        UndoItemStatus itemStatus = new UndoItemStatus();

        // get entity from object key
        Object entityFromObjectKey = ObjectKeyBuilder.objectKeyToObject(undoLogItem.getObjectKey());
        // If no status id can be filled, this item gets no report entry at all.
        boolean isAbleToFill = TCMURIMapper.fillUndoStatusId(entityFromObjectKey, itemStatus);

        if (isAbleToFill) {
            itemStatus.setNumberOfSubsequentTransactions(subsequentTransactions.size());
            // Date and id come from the first transaction in the order the DAO returned; the count
            // covers all of them.
            itemStatus.setSubsequentTransactionDate(subsequentTransactions.get(0).getCreationDate());
            itemStatus.setSubsequentTransactionId(subsequentTransactions.get(0).getTransactionId());
            itemStatus.setReason(FailureReason.SUBSEQUENT.toString());

            undoStatus.addUndoItemStatus(itemStatus);
        }
    }

    /**
     * Gets the subsequent transactions after the given transaction. The subsequent transactions where the same object
     * was modified will be returned.
     *
     * @param undoLogItem          The log item containing the modified object
     * @param undoTransaction      The transaction where the modification happened
     * @return                     The list of subsequent transactions where the given object was modified
     * @throws Exception
     */
    private List<UndoTransaction> getSubsequentTransactions(UndoLogItem undoLogItem, UndoTransaction undoTransaction)
        throws Exception {
        UndoTransactionDAO utDAO =
                (UndoTransactionDAO) DAOUtil.getRightDAO(UNDO_DATASOURCE, UNDO_TRANSACTION.getConfigurationName());

        return utDAO.getSubsequentTransactions(undoLogItem, undoTransaction);
    }

    /**
     * Processes the given undo log item and tries to find the previous content for it.
     *
     * @param undoStatus           UndoStatus instance that will be populated
     * @param undoLogItem          Invalidated UndoLogItem
     * @param undoTransaction      UndoTransaction in which UndoLogItem invalidated
     * @return                     True if there is no previous content (transaction) for the log item.
     * @throws Exception
     */
    private boolean processItem(UndoStatus undoStatus, UndoLogItem undoLogItem, UndoTransaction undoTransaction)
        throws Exception {
        if (LOG.isTraceEnabled()) {
            LOG.trace("processItem: undoStatus={}, undoLogItem={}, undoTransaction={}", new Object[]{undoStatus, undoLogItem, undoTransaction});
        }

        // get entity from object key
        Object entityFromObjectKey = ObjectKeyBuilder.objectKeyToObject(undoLogItem.getObjectKey());

        boolean isUndoFailed = false;
        if (undoLogItem.isStateAdded()) {
            // In this case this is only an unpublish so it can't fail (indicated by isUndoFailed = false).
            UndoItemStatus itemStatus = createUndeployItemStatus(entityFromObjectKey);
            if (itemStatus != null) {
                undoStatus.addUndoItemStatus(itemStatus);
            }

            // The entity is unpublished even when no status id could be filled for the report.
            undoStatus.addEntityToUnpublish(entityFromObjectKey);
        }
        else if (undoLogItem.isStateModified() || undoLogItem.isStateRemoved()) {
            // get entity from Storage which is when "transaction - 1"
            Object originalEntity = getOriginalEntityFromUndoStorage(undoTransaction, entityFromObjectKey);
            if (originalEntity != null) {
                // The previous content may come back as a collection. Each element is then
                // published and reported on its own.
                if (Collection.class.isAssignableFrom(originalEntity.getClass())) {
                    for (Object object : (Collection) originalEntity) {
                        handleDeployItemStatus(undoStatus, undoLogItem, undoTransaction, object);
                    }
                }
                else {
                    handleDeployItemStatus(undoStatus, undoLogItem, undoTransaction, originalEntity);
                }
            }
            else {
                // There is no content for valid transaction!
                isUndoFailed = true;

                WrapperKey key = new WrapperKey(undoTransaction.getPublicationMappings(),
                                                undoTransaction.getTransactionId(), UNDO_DATASOURCE);
                // findEntity left the virtual publication id on this entity. Switching it back to
                // the real id means the status built below is filled from the real publication.
                MethodHandlerUtils.injectRealPublicationId(key, entityFromObjectKey);

                // Add to undo report item (UndoItemStatus)
                UndoItemStatus itemStatus = createNoContentItemStatus(entityFromObjectKey);
                if (itemStatus != null) {
                    undoStatus.addUndoItemStatus(itemStatus);
                }
            }
        }

        LOG.trace("Finished processItem: isUndoFailed={} for {}", isUndoFailed, undoLogItem);
        return isUndoFailed;
    }

    /**
     * This method creates UndoItemStatus instance with removed = true.
     *
     * @param entityFromObjectKey Populated with this entity (TCM URI)
     * @return UndoItemStatus
     * @throws ClassNotFoundException
     * @throws InvocationTargetException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    private UndoItemStatus createUndeployItemStatus(Object entityFromObjectKey)
            throws ClassNotFoundException, InvocationTargetException, InstantiationException, IllegalAccessException {

        LOG.trace("createUndeployItemStatus: entityFromObjectKey={}", entityFromObjectKey);

        UndoItemStatus itemStatus = new UndoItemStatus();

        boolean isAbleToFill = TCMURIMapper.fillUndoStatusId(entityFromObjectKey, itemStatus);
        if (isAbleToFill) {
            // Add to undo report item list
            itemStatus.setRemoved(true);
            itemStatus.setSuccessful(true);

            return itemStatus;
        }
        else {
            // Null means no status id could be built, and callers then skip the report entry.
            return null;
        }
    }

    /**
     * Adds the entity to the entities to publish of the UndoStatus, and creates and adds an UndoItemStatus object
     * to the UndoStatus.
     *
     * @param undoStatus           Populated instance
     * @param undoLogItem          UndoLogItem being processed
     * @param undoTransaction      Transaction for UndoLogItem
     * @param originalEntity       The entity to publish
     * @throws ClassNotFoundException
     * @throws InvocationTargetException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws StorageException
     */
    private void handleDeployItemStatus(UndoStatus undoStatus, UndoLogItem undoLogItem, UndoTransaction undoTransaction,
                                        Object originalEntity)
            throws ClassNotFoundException, InvocationTargetException, InstantiationException, IllegalAccessException,
            StorageException {

        // The entity is queued for publishing even if no status item can be built for it.
        undoStatus.addEntityToPublish(originalEntity);

        UndoItemStatus itemStatus = createDeployItemStatus(undoLogItem, undoTransaction, originalEntity);
        if (itemStatus != null) {
            undoStatus.addUndoItemStatus(itemStatus);
        }
    }

    /**
     * This method creates UndoItemStatus instance with successful = false, reason = No Content.
     *
     * @param entityFromObjectKey Populated with this entity (TCM URI)
     * @return UndoItemStatus
     */
    private UndoItemStatus createNoContentItemStatus(Object entityFromObjectKey) {
        LOG.trace("createNoContentItemStatus: entityFromObjectKey={}", entityFromObjectKey);

        UndoItemStatus itemStatus = new UndoItemStatus();

        boolean isAbleToFill = TCMURIMapper.fillUndoStatusId(entityFromObjectKey, itemStatus);
        if (isAbleToFill) {
            // Add to undo report item list
            itemStatus.setSuccessful(false);
            itemStatus.setReason(FailureReason.NO_CONTENT.toString());
            return itemStatus;
        }
        else {
            return null;
        }
    }

    /**
     * This method creates UndoItemStatus instance with successful = true, the revertedDate is calculated with
     * getPreviousTransaction method.
     *
     * @param undoLogItem
     * @param undoTransaction
     * @param entityFromObjectKey Populated with this entity (TCM URI)
     * @return UndoItemStatus
     * @throws ClassNotFoundException
     * @throws InvocationTargetException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws StorageException
     */
    private UndoItemStatus createDeployItemStatus(UndoLogItem undoLogItem, UndoTransaction undoTransaction,
                                                  Object entityFromObjectKey)
            throws ClassNotFoundException, InvocationTargetException, InstantiationException, IllegalAccessException,
            StorageException {
        LOG.trace("createDeployItemStatus: entityFromObjectKey={}", entityFromObjectKey);

        UndoItemStatus itemStatus = new UndoItemStatus();
        boolean isAbleToFill = TCMURIMapper.fillUndoStatusId(entityFromObjectKey, itemStatus);
        if (isAbleToFill) {
            // Without a previous transaction the reverted date stays unset, but the item is still
            // marked successful.
            UndoTransaction previousTransaction = getPreviousTransaction(undoLogItem, undoTransaction);
            if (previousTransaction != null) {
                itemStatus.setRevertedDate(previousTransaction.getCreationDate());
            }

            itemStatus.setSuccessful(true);
            return itemStatus;
        }
        else {
            return null;
        }
    }

    /**
     * @param undoLogItem          UndoLogItem for previous Transaction
     * @param undoTransaction      Current transaction
     * @return                     UndoTransaction
     * @throws StorageException
     */
    private UndoTransaction getPreviousTransaction(UndoLogItem undoLogItem,
                                                   UndoTransaction undoTransaction)
            throws StorageException {
        UndoTransactionDAO undoTransactionDAO =
                (UndoTransactionDAO) DAOUtil.getRightDAO(UNDO_DATASOURCE, UNDO_TRANSACTION.getConfigurationName());

        return undoTransactionDAO.getPreviousTransactionForUndoItem(undoLogItem, undoTransaction);
    }

    /**
     * Gets the entity from the undo storage.
     *
     * @param undoTransaction           The UndoTransaction
     * @param entityFromObjectKey       The entity built from the object key to search for
     * @return                          The detached entity
     * @throws Exception
     */
    private Object getOriginalEntityFromUndoStorage(
        UndoTransaction undoTransaction, Object entityFromObjectKey
    ) throws Exception {
        Object entity = findEntity(undoTransaction, entityFromObjectKey);

        if (entity != null) {
            WrapperKey key = new WrapperKey(undoTransaction.getPublicationMappings(),
                                            undoTransaction.getTransactionId(), UNDO_DATASOURCE);
            // Order matters here. The found entity is detached first, and only then is its
            // publication id switched from virtual to real.
            entity = MethodHandlerUtils.detachObject(entity);
            injectRealPublication(key, entity);
        }

        return entity;
    }

    /**
     * Injects the real Publication in the given entity or collection of entities.
     *
     * @param key       The WrapperKey
     * @param entity    The entity or collection of entities
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    private void injectRealPublication(WrapperKey key, Object entity)
            throws InvocationTargetException, IllegalAccessException {
        // A collection gets the real id injected element by element. Anything else, including
        // null, is passed through as is.
        if (entity != null && Collection.class.isAssignableFrom(entity.getClass())) {
            Collection collection = (Collection) entity;
            for (Object object : collection) {
                MethodHandlerUtils.injectRealPublicationId(key, object);
            }
        }
        else {
            MethodHandlerUtils.injectRealPublicationId(key, entity);
        }
    }

    /**
     * This methods tries to find the previous entry for a given entity. For the search a DAO is used, and inside this
     * DAO method the previous entry will be search inside the Undo database.
     *
     * @param undoTransaction     Used for the search
     * @param entity              Used for the search
     * @return                    The entity (can be null)
     * @throws Exception
     */
    private Object findEntity(UndoTransaction undoTransaction, Object entity) throws Exception {
        String storageType = getStorageTypeAccordingToEntity(entity);
        BaseDAO undoBaseDAO = DAOUtil.getRightDAO(UNDO_DATASOURCE, storageType);

        WrapperKey key = new WrapperKey(undoTransaction.getPublicationMappings(),
                                        undoTransaction.getTransactionId(), UNDO_DATASOURCE);
        // This changes the passed entity in place. From here on it carries the undo database's
        // virtual publication id, which the lookup uses.
        MethodHandlerUtils.injectVirtualPublicationId(key, entity);

        ExecuteAnnotationOperation execute = new ExecuteAnnotationOperation(undoBaseDAO, entity, WriteOperation.class);
        // Reference entries are read through the operation named "reference"; all other types use
        // the default read.
        if (entity instanceof ReferenceEntry) {
            return execute.executeRead("reference");
        }
        else {
            return execute.executeRead();
        }
    }

    /**
     * Determines the proper storage type according to the given entity.
     *
     * @param entity           The entity for which to get the storage type.
     * @return                 The appropriate storage type, or the entity's simple class name if none applies
     */
    private String getStorageTypeAccordingToEntity(Object entity) {
        // The simple class name is the fallback when no case below applies. The checks run in
        // order and the first match wins. TemplateMeta and KeywordMeta both map to ITEM_META.
        String storageType = entity.getClass().getSimpleName();

        if (entity instanceof CharacterData) {
            storageType = StorageTypeMapping.PAGE.getConfigurationName();
        }
        else if (entity instanceof BinaryContent) {
            storageType = StorageTypeMapping.BINARY_CONTENT.getConfigurationName();
        }
        else if (entity instanceof TemplateMeta) {
            storageType = StorageTypeMapping.ITEM_META.getConfigurationName();
        }
        else if (entity instanceof XSLTContent) {
            storageType = StorageTypeMapping.XSLT.getConfigurationName();
        }
        else if (entity instanceof TaxonomyItem) {
            storageType = StorageTypeMapping.TAXONOMY.getConfigurationName();
        }
        else if (entity instanceof KeywordMeta) {
            storageType = StorageTypeMapping.ITEM_META.getConfigurationName();
        }
        else if (entity instanceof ReferenceEntry) {
            storageType = StorageTypeMapping.REFERENCE_ENTRY.getConfigurationName();
        }

        LOG.debug("Found storageType '{}' for entity '{}'.", storageType, entity);

        return storageType;
    }

    /**
     * This method cleans all data that is involved in a undo procedure. It removes from Undo database
     * all the items that have been deployed for the good transaction. This is meant to be called after
     * a deploy takes place.
     *
     * @param undoStatus        The UndoStatus
     * @param undoTransaction   The undo transaction
     * @throws StorageException
     * @throws UndoHandlingException
     */
    @Override
    public void cleanUndoData(UndoStatus undoStatus, UndoTransaction undoTransaction)
        throws StorageException, UndoHandlingException {
        LOG.debug("Cleaning the UndoLogItems that will be undone for this transaction({})",
                  undoStatus.getTransactionId());

        // clean the UndoLogItems that will be undone
        cleanUndoLogItems(undoStatus.getLogItemsToBeUndone());

        // clean the undo content items (that were deployed to undo destinations)
        List<Object> entitiesToDeployList = Arrays.asList(undoStatus.getEntitiesToDeploy().toArray(new Object[0]));
        // BinaryMeta entities sort after all others. Collections.sort is stable, so the remaining
        // entities keep their original order.
        Collections.sort(entitiesToDeployList, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                boolean isBinary1 = BinaryMeta.class.isAssignableFrom(o1.getClass());
                boolean isBinary2 = BinaryMeta.class.isAssignableFrom(o2.getClass());
                if (isBinary1 && !isBinary2) {
                    return 1;
                }
                else if (isBinary2 && !isBinary1) {
                    return -1;
                }
                return 0;
            }
        });

        for (Object entity : entitiesToDeployList) {
            cleanUndoContentItem(entity, undoTransaction);
        }

        // clean the UndoTransaction if possible (if not undone any more transactions)
        List<UndoLogItem> undoLogs = getUndoLogItemDAO().findByTransactionId(undoTransaction.getTransactionId());
        if (undoLogs.isEmpty()) {
            cleanUndoTransaction(undoTransaction);
            // Uses the mappings held on the transaction object, not a fresh read.
            cleanPublicationMappings(undoTransaction.getPublicationMappings());
        }
    }

    /**
     * Cleans the given UndoLogItems.
     *
     * @param logItemsToBeUndone    UndoLogItem objects that will be cleaned.
     * @throws StorageException
     */
    private void cleanUndoLogItems(List<UndoLogItem> logItemsToBeUndone)
            throws StorageException {
        UndoLogItemDAO undoLogItemDAO = getUndoLogItemDAO();
        for (UndoLogItem undoLogItem : logItemsToBeUndone) {
            undoLogItemDAO.remove(undoLogItem);
        }
    }

    /**
     * Removes the given entity from the Undo database for the given UndoTransaction.
     *
     * @param entity                   We want to remove this for the given UndoTransaction
     * @param undoTransaction          The UndoTransaction
     * @throws StorageException
     * @throws UndoHandlingException
     */
    private void cleanUndoContentItem(Object entity, UndoTransaction undoTransaction)
        throws StorageException, UndoHandlingException {
        cleanUndoContentItem(entity, undoTransaction.getTransactionId(), undoTransaction.getPublicationMappings());
    }

    /**
     * Removes the given entity from the Undo database for the given transaction.
     *
     * @param entity                   The entity to be cleaned.
     * @param transactionId            The transactionId
     * @param publicationMappings      The publication mappings
     * @throws StorageException
     * @throws UndoHandlingException
     */
    private void cleanUndoContentItem(Object entity, String transactionId,
                                      List<PublicationMapping> publicationMappings)
            throws StorageException, UndoHandlingException {

        LOG.trace("cleanUndoContentItem: {}", entity);

        try {
            String storageType = getStorageTypeAccordingToEntity(entity);
            BaseDAO undoBaseDAO = DAOUtil.getRightDAO(UNDO_DATASOURCE, storageType);

            // detach a copy of the object
            entity = MethodHandlerUtils.detachObject(entity);

            WrapperKey key = new WrapperKey(publicationMappings, transactionId, UNDO_DATASOURCE);

            if (entity instanceof Publication) {
                // Reserve the virtual publication id for this publication (which detects the
                // real publication id set on the Publication entity from the detached object)
                int virtualPublicationId = PublicationMappingUtils.reserveNewVirtualPublicationId(
                        key, ((Publication) entity).getId());

                // remove the publication
                ((PublicationDAO) undoBaseDAO).remove(virtualPublicationId);
            }
            else {
                // injects the virtual pub id so we can remove the record
                MethodHandlerUtils.injectVirtualPublicationId(key, entity);
                new ExecuteAnnotationOperation(undoBaseDAO, entity, RemoveOperation.class).executeRemove();
            }
        }
        catch (IllegalArgumentException e) {
            // Reflection failures are wrapped here, while StorageException from the DAOs
            // propagates unchanged.
            throw new UndoHandlingException(e);
        }
        catch (IllegalAccessException e) {
            throw new UndoHandlingException(e);
        }
        catch (InvocationTargetException e) {
            throw new UndoHandlingException(e);
        }
    }

    /**
     * Removes the given UndoTransaction from Undo storage.
     *
     * @param undoTransaction         UndoTransaction to remove
     * @throws StorageException
     */
    private void cleanUndoTransaction(UndoTransaction undoTransaction)
            throws StorageException {
        UndoTransactionDAO undoTransactionDAO = getUndoTransactionDAO();
        undoTransactionDAO.remove(undoTransaction);
    }

    /**
     * Removes the publication mappings related with an UndoTransaction.
     *
     * @param publicationMappings    Mappings will be removed
     * @throws StorageException
     */
    private void cleanPublicationMappings(List<PublicationMapping> publicationMappings)
            throws StorageException {
        PublicationMappingDAO mappingDAO =
                (PublicationMappingDAO) DAOUtil.getRightDAO(UNDO_DATASOURCE, PUBLICATION_MAPPING.getConfigurationName());

        for (PublicationMapping publicationMapping : publicationMappings) {
            mappingDAO.remove(publicationMapping.getMappingKey());
        }
    }

    /**
     * Removes the content items, UndoLogItems, PublicationMappings and the UndoTransaction itself
     * of the given UndoTransaction from Undo storage.
     *
     * @param undoTransaction   The UndoTransaction to clean up
     * @throws StorageException
     * @throws UndoHandlingException
     */
    @Override
    public void cleanOldUndoTransaction(UndoTransaction undoTransaction)
            throws StorageException, UndoHandlingException {
        LOG.debug("Cleaning up old undo transaction: {}", undoTransaction);
        String transactionId = undoTransaction.getTransactionId();

        UndoTransactionDAO undoTransactionDAO =
                (UndoTransactionDAO) DAOUtil.getRightDAO(UNDO_DATASOURCE, UNDO_TRANSACTION.getConfigurationName());
        UndoLogItemDAO undoLogItemDAO =
                (UndoLogItemDAO) DAOUtil.getRightDAO(UNDO_DATASOURCE, UNDO_LOG_ITEM.getConfigurationName());
        PublicationMappingDAO publicationMappingDAO =
                (PublicationMappingDAO) DAOUtil.getRightDAO(UNDO_DATASOURCE, PUBLICATION_MAPPING.getConfigurationName());

        // Everything is read fresh from storage by transaction id. The lists held on the passed
        // object are not used.
        List<UndoLogItem> undoLogItems = undoLogItemDAO.findByTransactionId(transactionId);
        List<PublicationMapping> publicationMappings = publicationMappingDAO.findByMappingKey(transactionId);

        // All object keys are converted before anything is deleted, so a key that cannot be
        // converted aborts the cleanup with nothing removed.
        List<Object> contentItems = getContentItems(undoLogItems);
        Collections.sort(contentItems, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                if (BinaryMeta.class.isAssignableFrom(o1.getClass())) {
                    return 1;
                }
                else if (BinaryMeta.class.isAssignableFrom(o2.getClass())) {
                    return -1;
                }
                return 0;
            }
        });

        LOG.trace("Content items to delete: {}", contentItems);
        // Deletion order is content items, then log items, then publication mappings, then the
        // transaction itself. The mapping list read above is passed to every content removal.
        for (Object contentItem : contentItems) {
            cleanUndoContentItem(contentItem, transactionId, publicationMappings);
        }

        // clean the UndoLogItems
        LOG.trace("UndoLogItems to delete: {}", undoLogItems);
        for (UndoLogItem undoLogItem : undoLogItems) {
            undoLogItemDAO.remove(undoLogItem);
        }

        // clean the PublicationMappings
        LOG.trace("Deleting PublicationMappings for transaction: {}", undoTransaction);
        // All mappings of the transaction are removed in one call by their shared mapping key, the
        // transaction id.
        publicationMappingDAO.remove(transactionId);

        // clean the UndoTransaction
        LOG.trace("Deleting UndoTransaction: {}", undoTransaction);
        undoTransactionDAO.remove(undoTransaction);
    }

    /**
     * Get list of objects that will be cleaned later according to given UndoLogItem list.
     *
     * @param undoLogItems     UndoLogItem list
     * @return                 CharacterData, PackageStream,BinaryContent, TemplateMeta, PageMeta, ComponentMeta list
     * @throws UndoHandlingException if an object key can't be converted to an object
     */
    private List<Object> getContentItems(List<UndoLogItem> undoLogItems) throws UndoHandlingException {
        List<Object> contentItems = new ArrayList<Object>();

        for (UndoLogItem undoLogItem : undoLogItems) {
            try {
                contentItems.add(ObjectKeyBuilder.objectKeyToObject(undoLogItem.getObjectKey()));
            }
            catch (InstantiationException e) {
                throw new UndoHandlingException(e);
            }
            catch (IllegalAccessException e) {
                throw new UndoHandlingException(e);
            }
            catch (ClassNotFoundException e) {
                throw new UndoHandlingException(e);
            }
            catch (InvocationTargetException e) {
                throw new UndoHandlingException(e);
            }
            catch (NoSuchMethodException e) {
                throw new UndoHandlingException(e);
            }
        }

        return contentItems;
    }

//    =====================================================================================
//    DELEGATES
//    =====================================================================================

    @Override
    public UndoLogItem findUndoLogItemByPrimaryKey(String transactionId, String objectKey) throws StorageException {
        UndoLogItemDAO undoLogItemDAO = getUndoLogItemDAO();
        return undoLogItemDAO.findByPrimaryKey(transactionId, objectKey);
    }

    /**
     * Stores the given UndoLogItem in Undo storage.
     *
     * @param undoLog   The UndoLogItem to store
     * @throws StorageException
     */
    @Override
    public void persistUndoLogItem(UndoLogItem undoLog) throws StorageException {
        UndoLogItemDAO undoLogItemDAO =
                (UndoLogItemDAO) DAOUtil.getRightDAO(UNDO_DATASOURCE, UNDO_LOG_ITEM.getConfigurationName());
        undoLogItemDAO.store(undoLog);
    }

    private UndoLogItemDAO getUndoLogItemDAO() throws StorageException {
        return (UndoLogItemDAO) DAOUtil.getRightDAO(UNDO_DATASOURCE, UNDO_LOG_ITEM.getConfigurationName());
    }

    private UndoTransactionDAO getUndoTransactionDAO() throws StorageException {
        return (UndoTransactionDAO) DAOUtil.getRightDAO(UNDO_DATASOURCE, UNDO_TRANSACTION.getConfigurationName());
    }

    /**
     * Implementation of the Observer interface method. The purpose is to enable removal of the current
     * UndoTransaction from the internal ThreadLocal.
     *
     * @param o           The Observable object
     * @param arg         The passed argument
     */
    @Override
    public void update(Observable o, Object arg) {
        // arg must be a Boolean. Null fails on unboxing with NullPointerException, and any other
        // type fails with ClassCastException. Only false clears this thread's cached transaction;
        // true leaves it as is.
        Boolean startTransaction = (Boolean) arg;
        if (!startTransaction) {
            currentUndoTransaction.remove();
        }
    }

}
