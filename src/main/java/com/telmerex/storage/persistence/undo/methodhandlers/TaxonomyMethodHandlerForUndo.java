/*
 * Records undo information for taxonomy items whose item type is not 4, treating a whole taxonomy
 * as one undo unit. Writes and removes are both reduced to a publication id and a taxonomy id and
 * passed to saveTaxonomyIfNeeded, as MODIFIED or REMOVED. That method keys the undo log with a
 * Keyword object of item type 512. On the first touch in a transaction, it copies every item of
 * the taxonomy, together with its keyword relations, into the undo TaxonomyDAO before storing the
 * log item; later touches only adjust the logged state. Checked exceptions reach the caller as
 * UndoHandlingException via buildUndoException.
 */
package com.telmerex.storage.persistence.undo.methodhandlers;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.Keyword;
import com.telmerex.storage.KeywordRelation;
import com.telmerex.storage.StorageTypeMapping;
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
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The undo proxy method handler for TaxonomyDAO implementation.
 * This method handler is responsible for backing up taxonomy items.
 */
public class TaxonomyMethodHandlerForUndo extends AbstractMethodHandlerForUndo {

    private static final Logger LOG = LoggerFactory.getLogger(TaxonomyMethodHandlerForUndo.class);

    /**
     * Constructs a new instance of this class with given original DAO
     *
     * @param originalDAO the instance of the original DAO.
     */
    public TaxonomyMethodHandlerForUndo(BaseDAO originalDAO) {
        super(originalDAO);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected Object invokeMethod(Method method, Object[] args, BaseDAO undoDAO, UndoTransaction undoTransaction) throws UndoHandlingException {
        // Calls that are neither writes nor removes do nothing here, and the null result is not
        // used by the proxy.
        if(MethodHandlerUtils.isWriteOperation(method)) {
            writeMethodHandler(method, args, undoDAO, undoTransaction);
        }else if(MethodHandlerUtils.isRemoveOperation(method)){
            removeMethodHandler(method, args, undoDAO, undoTransaction);
        }
        return null;
    }

    private void removeMethodHandler(Method method, Object[] args, BaseDAO undoDAO, UndoTransaction undoTransaction) throws UndoHandlingException {
        try {
            // args[0] and args[1] are unboxed as the publication id and the taxonomy id. If the
            // taxonomy is already logged, REMOVED never changes the entry, so one logged as
            // MODIFIED and then removed stays MODIFIED.
            saveTaxonomyIfNeeded((int) args[0], (int) args[1], undoTransaction, UndoItemState.REMOVED);
        } catch (StorageException e) {
            throw buildUndoException(method, undoDAO, e);
        } catch (WrapperHandlingException e) {
            throw buildUndoException(method, undoDAO, e);
        } catch (IllegalAccessException e) {
            throw buildUndoException(method, undoDAO, e);
        } catch (InvocationTargetException e) {
            throw buildUndoException(method, undoDAO, e);
        }
    }


    private void writeMethodHandler(Method method, Object[] args, BaseDAO undoDAO, UndoTransaction undoTransaction) throws UndoHandlingException {
        TaxonomyItem taxonomyItem = (TaxonomyItem) args[0];
        try {
            // The written item's taxonomy id selects the unit, so writing a single keyword backs
            // up the whole taxonomy that contains it.
            saveTaxonomyIfNeeded(taxonomyItem.getPublicationId(), taxonomyItem.getTaxonomyId(), undoTransaction,
                    UndoItemState.MODIFIED);
        } catch (StorageException e) {
            throw buildUndoException(method, undoDAO, e);
        } catch (WrapperHandlingException e) {
            throw buildUndoException(method, undoDAO, e);
        } catch (IllegalAccessException e) {
            throw buildUndoException(method, undoDAO, e);
        } catch (InvocationTargetException e) {
            throw buildUndoException(method, undoDAO, e);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected boolean supportsMethod(Method method, Object[] args) {
        if (MethodHandlerUtils.isRemoveOperation(method)){
            // Removes are claimed through checkTaxonomyMethodHandlerHandles. Because this handler
            // is first in the factory list, it wins any remove that
            // StructureGroupMethodHandlerForUndo would also accept.
            return UndoMethodHandlerUtils.checkTaxonomyMethodHandlerHandles(method, args);
        }else if (MethodHandlerUtils.isWriteOperation(method)) {
            Object firstObject = MethodHandlerUtils.getArgument(args, 1);
            if (firstObject != null && firstObject instanceof TaxonomyItem) {
                // Type-4 writes are left to StructureGroupMethodHandlerForUndo. A null or
                // non-TaxonomyItem argument yields false.
                return ((TaxonomyItem) firstObject).getItemType() != 4;
            }
        }
        return false;
    }

    /**
     * Backs-up a taxonomy item if it has not yet been backed up, otherwise updates the state of
     * undo item log.
     * @param publicationId The publication id
     * @param taxonomyId The TaxonomyId id
     * @param undoTransaction The UndoTransaction instance
     * @param state Modification state for this TaxonomyItem (added/modified/removed)
     * @throws StorageException
     * @throws WrapperHandlingException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public void saveTaxonomyIfNeeded(int publicationId, int taxonomyId, UndoTransaction undoTransaction, UndoItemState state) throws StorageException, WrapperHandlingException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // The key object is built only from the taxonomy id (as both id and taxonomy id), the
        // publication id and item type 512. Every item in one taxonomy therefore shares one log
        // entry per transaction.
        Keyword dummyObject = new Keyword();
        dummyObject.setId(taxonomyId);
        dummyObject.setTaxonomyId(taxonomyId);
        dummyObject.setPublicationId(publicationId);
        dummyObject.setItemType(512);
        String taxonomyObjectKey = ObjectKeyBuilder.buildObjectKey(dummyObject);
        UndoService undoService = UndoServiceFactory.getUndoService();
        UndoLogItem undoItem = undoService.findUndoLogItemByPrimaryKey(undoTransaction.getTransactionId(), taxonomyObjectKey);
        boolean modifiedInThisTransaction = undoItem != null;
        if (modifiedInThisTransaction) {
            LOG.debug("Taxonomy already modified in this transcation {}", LocalThreadTransaction.getTransactionId());
            // Only an entry logged as REMOVED that is now written as MODIFIED is re-logged. For
            // example, a taxonomy removed earlier and then written becomes MODIFIED. A second
            // write, or a remove after a write, leaves the entry unchanged.
            if (undoItem.getUndoState() != state.getIntValue() &&
                    UndoItemState.REMOVED.getIntValue() == undoItem.getUndoState() &&
                    state.getIntValue() == UndoItemState.MODIFIED.getIntValue()) {//i.e. item was removed and is now written again - the state becomes modified
                LOG.debug("Item [{}] was removed in this transaction. Updating state.", taxonomyObjectKey);
                UndoServiceFactory.getUndoService().initializeMappingAndStoreUndoLogItem(undoTransaction, taxonomyObjectKey, state);
            }

        } else {
            TaxonomyDAO taxonomyDAO = (TaxonomyDAO) DAOUtil.getRightDAO(publicationId, StorageTypeMapping.TAXONOMY);
            // findTaxonomy returns the items of the whole taxonomy. A non-empty list means the
            // taxonomy exists in storage and needs a backup.
            List<TaxonomyItem> fullTaxonomy = taxonomyDAO.findTaxonomy(publicationId, taxonomyId);
            if (fullTaxonomy != null && fullTaxonomy.size() != 0) {
                LOG.debug("Existing Taxonomy. Adding to the undo storage.");
                TaxonomyDAO undoTaxonomyDAO = (TaxonomyDAO) DAOUtil.getRightDAO("internal_cd_undo_db", StorageTypeMapping.TAXONOMY.getConfigurationName());
                for (TaxonomyItem keyword: fullTaxonomy) {
                    TaxonomyItem detachedArgument = (TaxonomyItem) MethodHandlerUtils.detachObject(keyword);
                    // The internal id is reset to 0 and the virtual publication id injected. The
                    // relations are then detached from the item, so the base item is stored on its
                    // own before any relation.
                    detachedArgument.setInternalId(0);
                    injectVirtualPublicationId(undoTransaction, detachedArgument);
                    List<KeywordRelation> keywordRelation = detachedArgument.getKeywordRelations();
                    detachedArgument.setKeywordRelations(new ArrayList<>());
                    undoTaxonomyDAO.store(detachedArgument);
                    if (keywordRelation.size() > 0) {
                        //the relations need the internal id generated after the base taxonomy item was stored in undo db.
                        for (KeywordRelation kr : keywordRelation) {
                            // The relation objects taken from the detached item are changed in
                            // place. For example, if the stored copy receives internal id 57, each
                            // relation gets node id 57 before it is stored.
                            kr.getKeywordRelationPK().setNodeId(detachedArgument.getInternalId());
                            undoTaxonomyDAO.store(kr);
                        }
                    }
                    LOG.debug("Saved TaxonomyItem in undo storage: {}", detachedArgument);
                }
                // The log item is written only after every item and relation was stored. A failure
                // part way leaves no entry, so a later touch retries the backup.
                UndoServiceFactory.getUndoService().initializeMappingAndStoreUndoLogItem(undoTransaction, taxonomyObjectKey, state);
                LOG.debug("Saved undo log Item for the main category: {}", taxonomyObjectKey);
            } else {
                LOG.debug("No TaxonomyItem in the storage. Added in this transaction {}.",
                        LocalThreadTransaction.getTransactionId());
                // With nothing in storage, the entry is ADDED even on the remove path, because the
                // passed state is ignored here.
                UndoServiceFactory.getUndoService().initializeMappingAndStoreUndoLogItem(undoTransaction, taxonomyObjectKey, UndoItemState.ADDED);
            }
        }
    }
}
