/*
 * Records undo information for taxonomy items whose item type is 4 when a write or remove call is
 * accepted by supportsMethod. invokeMethod sends write calls to saveStructureGroupIfNeeded and
 * remove calls to saveStructureGroupInfoByRemove. Both look up an undo log item for the current
 * transaction under a key built by ObjectKeyBuilder. On the first touch of a group in a
 * transaction, the stored items are copied into the undo TaxonomyDAO before the log item is
 * stored; later touches only change the logged state. Checked exceptions from these steps reach
 * the caller as UndoHandlingException through the inherited buildUndoException.
 */
package com.telmerex.storage.persistence.undo.methodhandlers;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.StructureGroup;
import com.telmerex.storage.TaxonomyItem;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.TaxonomyDAO;
import com.telmerex.storage.model.undo.UndoLogItem;
import com.telmerex.storage.model.undo.UndoTransaction;
import com.telmerex.storage.persistence.undo.UndoHandlingException;
import com.telmerex.storage.persistence.undo.UndoItemState;
import com.telmerex.storage.persistence.undo.methodhandlers.utils.UndoMethodHandlerUtils;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.undo.UndoService;
import com.telmerex.storage.undo.UndoServiceFactory;
import com.telmerex.storage.util.DAOUtil;
import com.telmerex.wrapper.exceptions.WrapperHandlingException;
import com.telmerex.wrapper.utils.MethodHandlerUtils;
import com.telmerex.wrapper.utils.ObjectKeyBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The undo proxy method handler for StructureGroupMethodHandlerForUndo implementation.
 * This method handler is responsible for backing up taxonomy structure groups.
 */
public class StructureGroupMethodHandlerForUndo extends AbstractMethodHandlerForUndo {

    private static final Logger LOG = LoggerFactory.getLogger(StructureGroupMethodHandlerForUndo.class);

    /**
     * Constructs a new instance of this class with given original DAO
     *
     * @param originalDAO the instance of the original DAO.
     */
    protected StructureGroupMethodHandlerForUndo(BaseDAO originalDAO) {
        super(originalDAO);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected Object invokeMethod(Method method, Object[] args, BaseDAO undoDAO, UndoTransaction undoTransaction) throws UndoHandlingException {
        // Calls that are neither writes nor removes do nothing here. The null result is ignored by
        // UndoProxyMethodHandler, which makes the real DAO call itself after this returns.
        if(MethodHandlerUtils.isWriteOperation(method)) {
            writeMethodHandler(method, args, undoDAO, undoTransaction);
        }else if(MethodHandlerUtils.isRemoveOperation(method)){
            removeMethodHandler(method, args, undoDAO, undoTransaction);
        }
        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected boolean supportsMethod(Method method, Object[] args) {
        if (MethodHandlerUtils.isRemoveOperation(method)){
            // A remove is claimed only when both utility checks pass. The factory asks
            // TaxonomyMethodHandlerForUndo first, so a remove that it also accepts never reaches
            // this handler.
            return UndoMethodHandlerUtils.checkTwoParametersAreIntegers(method) &&
                    UndoMethodHandlerUtils.checkStructureGroupMethodHandlerHandles(method, args);
        }else if(MethodHandlerUtils.isWriteOperation(method)){
            // A write is claimed only when MethodHandlerUtils.getArgument(args, 1) is a
            // TaxonomyItem of item type 4. A null or other argument falls through to false and
            // leaves the call to handlers later in the factory list.
            Object firstObject = MethodHandlerUtils.getArgument(args, 1);
            if (firstObject != null && firstObject instanceof TaxonomyItem) {
                return ((TaxonomyItem) firstObject).getItemType() == 4;
            }
        }
        return false;
    }

    private void writeMethodHandler(Method method, Object[] args, BaseDAO undoDAO, UndoTransaction undoTransaction) throws UndoHandlingException{
        // The write is always passed on as MODIFIED. saveStructureGroupIfNeeded logs it as ADDED
        // instead when storage holds no such group.
        TaxonomyItem taxonomyItem = (TaxonomyItem) args[0];
        try {
            saveStructureGroupIfNeeded(taxonomyItem, undoTransaction, UndoItemState.MODIFIED);
        } catch (WrapperHandlingException e) {
            // Each of the four checked exceptions is wrapped the same way, with the method and
            // undo DAO added for context.
            throw buildUndoException(method, undoDAO, e);
        } catch (StorageException e) {
            throw buildUndoException(method, undoDAO, e);
        } catch (InvocationTargetException e) {
            throw buildUndoException(method, undoDAO, e);
        } catch (IllegalAccessException e) {
            throw buildUndoException(method, undoDAO, e);
        }
    }

    private void removeMethodHandler(Method method, Object[] args, BaseDAO undoDAO, UndoTransaction undoTransaction) throws UndoHandlingException{
        try {
            // args[0] is unboxed and used as the publication id. A single remove therefore backs
            // up every type-4 item of that publication, not one group.
            saveStructureGroupInfoByRemove((int)args[0], undoTransaction);
        } catch (WrapperHandlingException e) {
            throw buildUndoException(method, undoDAO, e);
        } catch (StorageException e) {
            throw buildUndoException(method, undoDAO, e);
        } catch (InvocationTargetException e) {
            throw buildUndoException(method, undoDAO, e);
        } catch (IllegalAccessException e) {
            throw buildUndoException(method, undoDAO, e);
        }
    }

    /**
     * Backs-up a taxonomy item if StructureGroup if not yet modified in current transaction. Otherwise updates
     * the state of undo item log.
     * @param taxonomyItem The TaxonomyItem instance
     * @param undoTransaction The UndoTransaction instance
     * @param state Modification state for this TaxonomyItem (added/modified/removed)
     * @throws WrapperHandlingException
     * @throws StorageException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    public void saveStructureGroupIfNeeded(TaxonomyItem taxonomyItem, UndoTransaction undoTransaction, UndoItemState state) throws WrapperHandlingException, StorageException, InvocationTargetException, IllegalAccessException {
        int publicationId = taxonomyItem.getPublicationId();
        int structureGroupId = taxonomyItem.getTaxonomyId();
        //builds the undo log key of the structure group the item belongs to
        StructureGroup dummyObject = new StructureGroup();
        // The key object carries only the publication id, the item's taxonomy id (set as both id
        // and taxonomy id) and item type 4. No other field of the written item enters the key.
        dummyObject.setPublicationId(publicationId);
        dummyObject.setId(structureGroupId);
        dummyObject.setTaxonomyId(structureGroupId);
        dummyObject.setItemType(4);
        String sgObjectKey = ObjectKeyBuilder.buildObjectKey(dummyObject);
        UndoService undoService = UndoServiceFactory.getUndoService();
        // The lookup uses the transaction id and the key. A non-null result means the group was
        // already touched in this transaction, so no second copy is taken and the copy from the
        // first touch is the one kept.
        UndoLogItem undoItem = undoService.findUndoLogItemByPrimaryKey(undoTransaction.getTransactionId(), sgObjectKey);
        boolean modifiedInThisTransaction = undoItem != null;
        if (modifiedInThisTransaction) {
            LOG.debug("Taxonomy already modified in this transaction {}", LocalThreadTransaction.getTransactionId());
            // Only an entry logged as REMOVED that is now written as MODIFIED is re-logged. For
            // example, a group removed earlier and then written is stored again as MODIFIED. A
            // group logged as MODIFIED or ADDED that is written again keeps its entry unchanged.
            if(undoItem.getUndoState() != state.getIntValue() &&
                    UndoItemState.REMOVED.getIntValue() == undoItem.getUndoState() &&
                    state.getIntValue() == UndoItemState.MODIFIED.getIntValue()){//i.e. item was removed and is now written again - the state becomes modified
                LOG.debug("Item [{}] was removed in this transaction. Updating state.", sgObjectKey);
                UndoServiceFactory.getUndoService().initializeMappingAndStoreUndoLogItem(undoTransaction, sgObjectKey, state);
            }
        } else {
            TaxonomyDAO taxonomyDAO = (TaxonomyDAO) DAOUtil.getRightDAO(publicationId, StorageTypeMapping.TAXONOMY);
            // The current items of this group are read from the publication's own taxonomy DAO. A
            // non-empty result means the group already exists in broker storage and must be backed
            // up.
            List<TaxonomyItem> existingSG = taxonomyDAO.findTaxonomyKeyword(publicationId, structureGroupId, 4);
            if (existingSG != null && existingSG.size() != 0) {
                LOG.debug("TaxonomyItem in the broker storage. Adding to the undo storage {}.",
                        LocalThreadTransaction.getTransactionId());
                // The undo DAO is chosen by the undo storage name and the taxonomy configuration
                // name, not by publication id.
                TaxonomyDAO undoTaxonomyDAO = (TaxonomyDAO) DAOUtil.getRightDAO("internal_cd_undo_db", StorageTypeMapping.TAXONOMY.getConfigurationName());
                for (TaxonomyItem sg : existingSG){
                    TaxonomyItem detachedArgument = (TaxonomyItem) MethodHandlerUtils.detachObject(sg);
                    // Each detached item has its internal id reset to 0 and the virtual
                    // publication id injected before it is stored. Only the detached object is
                    // changed and stored, never the list element sg.
                    detachedArgument.setInternalId(0);
                    injectVirtualPublicationId(undoTransaction, detachedArgument);
                    undoTaxonomyDAO.store(detachedArgument);
                    LOG.debug("Saved TaxonomyItem in undo storage: {}", detachedArgument);
                }
                // The log item is stored only after every copy succeeds. If a store throws, no log
                // item exists, so the next touch in the transaction attempts the backup again.
                UndoServiceFactory.getUndoService().initializeMappingAndStoreUndoLogItem(
                        undoTransaction, sgObjectKey, state);
                LOG.debug("Saved undo log Item for the main category: {}", sgObjectKey);
            } else {//structure group is added in transaction
                LOG.debug("No TaxonomyItem in the storage. Added in this transaction");
                // With nothing stored for the group, the entry is ADDED whatever state the caller
                // passed.
                UndoServiceFactory.getUndoService().initializeMappingAndStoreUndoLogItem(
                        undoTransaction, sgObjectKey, UndoItemState.ADDED);
            }
        }
    }

    /**
     * Backs-up non-removed StructureGroups which shall be removed
     * @param publicationId The publication id
     * @param undoTransaction The UndoTransaction instance
     * @throws StorageException
     * @throws WrapperHandlingException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public void saveStructureGroupInfoByRemove(int publicationId, UndoTransaction undoTransaction) throws StorageException, WrapperHandlingException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        TaxonomyDAO taxonomyDAO = (TaxonomyDAO) DAOUtil.getRightDAO(publicationId, StorageTypeMapping.TAXONOMY);
        // All type-4 items of the publication are fetched. A null list logs nothing, and an empty
        // list runs the loop zero times.
        List<TaxonomyItem> existingSGs = taxonomyDAO.findTaxonomiesByType(publicationId, 4);
        if (existingSGs != null) {
            LOG.debug("Found {} TaxonomyItems in the broker storage.", existingSGs.size());
            for (TaxonomyItem existingSG: existingSGs) {
                // Unlike the write path, the key is built from the stored item itself, so each
                // group gets its own lookup.
                String sgObjectKey = ObjectKeyBuilder.buildObjectKey(existingSG);
                UndoService undoService = UndoServiceFactory.getUndoService();
                UndoLogItem undoItem = undoService.findUndoLogItemByPrimaryKey(undoTransaction.getTransactionId(), sgObjectKey);
                boolean modifiedInThisTransaction = undoItem != null;
                if (modifiedInThisTransaction){
                    LOG.debug("Structure groupd already has an undo log item");
                    // An entry logged as ADDED or MODIFIED is overwritten with REMOVED without
                    // taking a new copy. An entry already logged as REMOVED is left alone.
                    if (undoItem.getUndoState() != UndoItemState.REMOVED.getIntValue()){//i.e. item was modified or added earlier in this transaction
                        UndoServiceFactory.getUndoService().initializeMappingAndStoreUndoLogItem(
                                undoTransaction, sgObjectKey, UndoItemState.REMOVED);
                    }
                }else{
                    LOG.debug("StructureGroup need to be backed-up");
                    // A group not yet logged is copied the same way as in the write path and then
                    // logged as REMOVED. The undo DAO is fetched again for each such group.
                    TaxonomyDAO undoTaxonomyDAO = (TaxonomyDAO) DAOUtil.getRightDAO("internal_cd_undo_db", StorageTypeMapping.TAXONOMY.getConfigurationName());
                    TaxonomyItem detachedArgument = (TaxonomyItem) MethodHandlerUtils.detachObject(existingSG);
                    detachedArgument.setInternalId(0);
                    injectVirtualPublicationId(undoTransaction, detachedArgument);
                    undoTaxonomyDAO.store(detachedArgument);
                    LOG.debug("Saved TaxonomyItem in undo storage: {}", detachedArgument);
                    UndoServiceFactory.getUndoService().initializeMappingAndStoreUndoLogItem(
                            undoTransaction, sgObjectKey, UndoItemState.REMOVED);
                }
            }
        }
    }
}
