/*
 * Records the state of a binary before it is removed, by copying the record from the original
 * storage into the undo storage and logging it as REMOVED. invokeMethod reads the targeted entity
 * from originalDAO with the call's arguments; if nothing is found it does nothing. Otherwise
 * saveEntityInUndoStorage stores a detached, rewritten copy through undoDAO, but only on the first
 * change of that object key in the transaction. A variant first gets its parent BinaryMeta and
 * that meta's component saved and logged. A BinaryMeta afterwards has each of its variants removed
 * through the wrapping variant DAO. invokeMethod always returns null.
 */
package com.telmerex.storage.persistence.undo.methodhandlers;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.WrappableDAO;
import com.telmerex.storage.model.undo.UndoLogItem;
import com.telmerex.storage.model.undo.UndoTransaction;
import com.telmerex.storage.persistence.undo.UndoHandlingException;
import com.telmerex.storage.persistence.undo.UndoItemState;
import com.telmerex.storage.persistence.undo.UndoWrapperFactory;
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
 * 
 * Cover method that modifies the ItemDAO, Variant method
 * 
 * 
 */
public class BinaryMethodHandlerForUndo extends AbstractMethodHandlerForUndo
{

    private static final Logger LOG = LoggerFactory.getLogger(BinaryMethodHandlerForUndo.class);

    protected BinaryMethodHandlerForUndo(BaseDAO originalDAO)
    {
        super(originalDAO);
    }

    /**
     * Invokes the removeBinary method for every entity with the entity from the original database
     */
    @Override
    protected Object invokeMethod(Method method, Object[] args, BaseDAO undoDAO, UndoTransaction undoTransaction) throws UndoHandlingException
    {
        try
        {
            LOG.debug("Invoking remove method: {} in transaction {}.", method.getName(), LocalThreadTransaction.getTransactionId());
            // Reads, through the original DAO, the entity this remove call targets, so its current
            // state can be kept before it disappears.
            ExecuteAnnotationOperation executeReadMethod = new ExecuteAnnotationOperation(originalDAO, args, method);
            Object readResult = executeReadMethod.executeRead();
            // A null or empty-collection result means nothing is stored to preserve, so no undo
            // data is written.
            if (isEntityInOriginalStorage(readResult))
            {
                saveEntityInUndoStorage(method, args, readResult, undoDAO, undoTransaction);
            }
            // The handler returns no value of its own, even for removes that would otherwise
            // return one.
            return null;
        }
        catch (final NoSuchMethodException e)
        {
            // Every checked failure is wrapped into an UndoHandlingException that names the method
            // and the undo DAO.
            throw buildUndoException(method, undoDAO, e);
        }
        catch (final StorageException e)
        {
            throw buildUndoException(method, undoDAO, e);
        }
        catch (final IllegalArgumentException e)
        {
            throw buildUndoException(method, undoDAO, e);
        }
        catch (final IllegalAccessException e)
        {
            throw buildUndoException(method, undoDAO, e);
        }
        catch (final InvocationTargetException e)
        {
            throw buildUndoException(method, undoDAO, e);
        }
        catch (final WrapperHandlingException e)
        {
            throw buildUndoException(method, undoDAO, e);
        }
    }

    /**
     * Supports methods that React on the Remove of the binaries
     */
    @Override
    protected boolean supportsMethod(Method method, Object[] args)
    {
        // Remove calls of the form (int, int, String) are accepted only if the variant check on
        // the actual args agrees. Calls with two ints are accepted only when the method is named
        // removeBinary. Any other method is rejected.
        if (MethodHandlerUtils.isRemoveOperation(method))
        {
            if (UndoMethodHandlerUtils.checkTwoParametersAreIntegersAndThirdString(method))
            {
                return UndoMethodHandlerUtils.checkBinaryMethodHandlerHandlesForVariants(method, args);
            }
            return UndoMethodHandlerUtils.checkTwoParametersAreIntegers(method) && method.getName().equals("removeBinary");
        }
        return false;
    }

    /**
     * Saves modified or removed items in the undo storage.
     * 
     * @param method
     * @param args
     * @param readResult
     * @param undoDAO
     * @param undoTransaction
     * @throws StorageException
     * @throws WrapperHandlingException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     * @throws UndoHandlingException
     */
    private void saveEntityInUndoStorage(Method method, Object[] args, Object readResult, BaseDAO undoDAO, UndoTransaction undoTransaction) throws StorageException, WrapperHandlingException,
            IllegalAccessException, InvocationTargetException, NoSuchMethodException, UndoHandlingException
    {
        LOG.debug("Saving entity in undo storage");
        // The key is built from the original result, before rewriting injects the virtual
        // publication id into the copy.
        String objectKey = ObjectKeyBuilder.buildObjectKey(readResult);

        Object rewrittenDetachedArgument = rewriteObjectProperties(readResult, undoTransaction);

        // Only the first removal of a key in a transaction is recorded, so the stored snapshot is
        // the state from before the transaction changed it.
        if (isItemNotModifiedInThisTransaction(objectKey, undoTransaction))
        {
            // For a variant, its parent binary is preserved first, before the variant is written
            // through undoDAO.
            treatBinaryVariant(readResult, undoTransaction);
            ExecuteAnnotationOperation executeMethod = new ExecuteAnnotationOperation(undoDAO, args, method);
            // Writes the rewritten copy through the undo DAO using the same method and arguments
            // as the intercepted call.
            executeMethod.executeWrite(rewrittenDetachedArgument);

            LOG.debug("Stored entity in the undo database: {}", rewrittenDetachedArgument);

            // For a BinaryMeta the inherited logger also writes a REMOVED item for the default
            // multimedia component meta mapped from it.
            saveLogItemInUndoStorage(readResult, undoTransaction, UndoItemState.REMOVED);

            // Runs only after the meta itself is stored and logged.
            treatBinaryMeta(readResult);
        }
    }

    /**
     * Remove all the binary variants for the binary meta.
     * 
     * @param readResult
     * @throws StorageException
     */
    private void treatBinaryMeta(Object readResult) throws StorageException
    {
        if (readResult instanceof BinaryMeta)
        {
            BinaryMeta binaryMeta = (BinaryMeta) readResult;

            // The default DAO is a wrapper; getWrapped gives the DAO underneath, which is used to
            // read the variants still present.
            BinaryVariantDAO undoBinaryVariantDAO = (BinaryVariantDAO) StorageManagerFactory.getDefaultDAO(StorageTypeMapping.BINARY_VARIANT);
            @SuppressWarnings("rawtypes")
            WrappableDAO wrapper = (WrappableDAO) undoBinaryVariantDAO;
            BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO) wrapper.getWrapped();

            // Variants are looked up by the binary's publication id and item id.
            List<BinaryVariant> list = binaryVariantDAO.findByPrimaryKey(((BinaryMeta) readResult).getPublicationId(), binaryMeta.getItemId());

            for (BinaryVariant binaryVariant : list)
            {
                // Removing through the wrapping DAO rather than the unwrapped one lets each
                // variant removal pass through that DAO's wrappers.
                undoBinaryVariantDAO.remove(binaryVariant.getPublicationId(), binaryVariant.getBinaryId(), binaryVariant.getVariantId());
            }
            LOG.debug("Removed all binary variant for the binary meta [{}].", binaryMeta.getItemId());
        }
    }

    /**
     * If the entity to treat is a binary variant remove its binary and related component in the undo storage.
     * 
     * @param readResult
     * @param undoTransaction
     * @throws StorageException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws WrapperHandlingException
     * @throws UndoHandlingException
     * @throws NoSuchMethodException
     */
    private void treatBinaryVariant(Object readResult, UndoTransaction undoTransaction) throws StorageException, IllegalArgumentException, IllegalAccessException, InvocationTargetException,
            WrapperHandlingException, UndoHandlingException, NoSuchMethodException
    {
        if (readResult instanceof BinaryVariant)
        {
            LOG.debug("Treat binary variant");
            BinaryVariant binaryVariant = (BinaryVariant) readResult;
            @SuppressWarnings("rawtypes")
            WrappableDAO wrapper = (WrappableDAO) StorageManagerFactory.getDefaultDAO(StorageTypeMapping.BINARY_META);
            // The binary is read through the unwrapped item DAO, from the storage behind the
            // default BINARY_META DAO.
            ItemDAO itemDAO = (ItemDAO) wrapper.getWrapped();
            BinaryMeta binaryMeta = itemDAO.findBinaryByPrimaryKey(binaryVariant.getPublicationId(), binaryVariant.getBinaryId());

            String objectKey = ObjectKeyBuilder.buildObjectKey(binaryMeta);

            Object rewrittenDetachedArgument = rewriteObjectProperties(binaryMeta, undoTransaction);

            // Skipped when this binary was already recorded in the transaction, for example after
            // a second variant of the same binary is removed.
            if (isItemNotModifiedInThisTransaction(objectKey, undoTransaction))
            {
                // Resolves the item DAO configured for the undo storage id, so the write goes to
                // undo storage.
                ItemDAO undoItemDAO = (ItemDAO) DAOUtil.getRightDAO(UndoWrapperFactory.UNDO_STORAGE_ID, StorageTypeMapping.BINARY_META.getConfigurationName());

                // Gives ExecuteAnnotationOperation the two-int removeBinary method, with
                // publication id and item id as its arguments, for the undo write of the rewritten
                // meta.
                Method methodRemove = ItemDAO.class.getMethod("removeBinary", int.class, int.class);

                Object[] param =
                { binaryMeta.getPublicationId(), binaryMeta.getItemId() };

                // Add new binaryMeta object for BinaryMeta DAO
                ExecuteAnnotationOperation executeMethodBinaryMeta = new ExecuteAnnotationOperation(undoItemDAO, param, methodRemove);
                executeMethodBinaryMeta.executeWrite(rewrittenDetachedArgument);

                LOG.debug("Stored binaryMeta with ComponentMeta in the undo database.");

                // Two log items follow: one for the binary meta and one for its multimedia
                // component meta.
                createStoreUndoLogItem(objectKey);

                // Add LOG item for the componentMeta related to the binaryMeta
                ComponentMeta componentMeta = binaryMeta.getMultimediaMeta();
                String objectKeyComponentMeta = ObjectKeyBuilder.buildObjectKey(componentMeta);
                createStoreUndoLogItem(objectKeyComponentMeta);
            }
        }
    }

    /**
     * It creates a new {@link UndoLogItem} and store it in the database
     * 
     * @param objectKey
     * @throws StorageException
     */
    private void createStoreUndoLogItem(String objectKey) throws StorageException
    {
        // Unlike saveLogItemInUndoStorage, this persists the item directly with no mapping
        // initialisation, taking the transaction id from the current thread's transaction.
        LOG.debug("Store undo LOG item with removed starte for the object key: {}", objectKey);
        UndoService undoService = UndoServiceFactory.getUndoService();
        UndoLogItem undoLog = new UndoLogItem();
        undoLog.setObjectKey(objectKey);
        undoLog.setUndoState(UndoItemState.REMOVED.getIntValue());
        undoLog.setTransactionId(LocalThreadTransaction.getTransactionId());
        undoService.persistUndoLogItem(undoLog);
    }
}
