package com.telmerex.storage.persistence.undo.methodhandlers;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.CustomMetaValue;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.model.undo.UndoLogItem;
import com.telmerex.storage.model.undo.UndoTransaction;
import com.telmerex.storage.persistence.undo.UndoHandlingException;
import com.telmerex.storage.persistence.undo.UndoItemState;
import com.telmerex.storage.persistence.undo.UndoWrapperFactory;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.undo.UndoService;
import com.telmerex.storage.undo.UndoServiceFactory;
import com.telmerex.wrapper.exceptions.WrapperHandlingException;
import com.telmerex.wrapper.model.WrapperKey;
import com.telmerex.wrapper.utils.MethodHandlerUtils;
import com.telmerex.wrapper.utils.ObjectKeyBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This is helper class for all the others of the methodHandler. It contains all the <b>unique</b> code that can easily
 * be reuse. So that the code is not duplicate among each others handler
 * 
 * 
 */
public abstract class AbstractMethodHandlerForUndo
{

    private static final Logger LOG = LoggerFactory.getLogger(AbstractMethodHandlerForUndo.class);

    // Common constants for method handling classes
    protected static final int SECOND_PARAMETER = 2;
    /**
     * The values are 1-based positions: FIRST_PARAMETER is 1, SECOND_PARAMETER 2 and
     * THIRD_PARAMETER 3.
     */
    protected static final int FIRST_PARAMETER = 1;
    protected static final int THIRD_PARAMETER = 3;

    protected final BaseDAO originalDAO;

    protected AbstractMethodHandlerForUndo(BaseDAO originalDAO)
    {
        this.originalDAO = originalDAO;
    }

    /**
     * Invoke the given {@link Method} to save the entity using the {@link BaseDAO}. All implementations must
     * 1. Read entities using provided original DAO 2. Save the entities from original storage in undo database 3. Log
     * the entities in the LOG table as logItems <br>
     * It is supposed to preserve the result that sould be returned to the client
     * 
     * @param method
     * @param args
     * @param undoDAO
     * @param undoTransaction
     * @return Null if the method must return void, else the relevant object. Relevancy depends on the method
     * implementation.
     * @throws UndoHandlingException
     */
    protected abstract Object invokeMethod(Method method, Object[] args, BaseDAO undoDAO, UndoTransaction undoTransaction) throws UndoHandlingException;

    /**
     * Check if the current MethodHandler Supports the method.
     * 
     * @param method
     * @param args
     * @return true if supported
     */
    protected abstract boolean supportsMethod(Method method, Object[] args);

    /**
     * Build the correct {@link UndoHandlingException} with the correct message
     * 
     * @param method
     * @param wrappedDAO
     * @param e
     * @return the built exception
     */
    protected UndoHandlingException buildUndoException(Method method, BaseDAO wrappedDAO, Exception e)
    {
        // This only logs and builds the exception; the caller throws it.
        LOG.trace("An error occured while invoking method '" + method + "' for dao " + wrappedDAO, e);
        return new UndoHandlingException("An error occured while invoking method '" + method + "' for dao " + wrappedDAO, e);
    }

    /**
     * Rewrite the relevant properties of an object to faciliate overwriting existing data in the Undo database
     * 
     * @param readResult
     * @param undoTransaction
     * @return the detached and rewritten object
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    protected Object rewriteObjectProperties(Object readResult, UndoTransaction undoTransaction) throws IllegalAccessException, InvocationTargetException
    {
        LOG.debug("Rewrite object project. ");
        // The rewrite is applied to the value returned by detachObject, not to readResult. Callers
        // still pass readResult on to key building and log items.
        Object rewrittenDetachedArgument = MethodHandlerUtils.detachObject(readResult);
        // Rewriting is done here to ensure we don't persist rubbish in the Undo database
        injectVirtualPublicationId(undoTransaction, rewrittenDetachedArgument);
        removeItemMetaChildrenPropertiesId(rewrittenDetachedArgument);
        return rewrittenDetachedArgument;
    }

    protected static void injectVirtualPublicationId(UndoTransaction undoTransaction, Object rewrittenDetachedArgument) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        LOG.debug("Injecting virtual publication id.");
        // One key is built per call from the publication mappings, the transaction id and the undo
        // storage id. It is reused for every element of a collection.
        WrapperKey wrapperKey = new WrapperKey(undoTransaction.getPublicationMappings(), undoTransaction.getTransactionId(), UndoWrapperFactory.UNDO_STORAGE_ID);
        // Only one level of collection is unwrapped. Each element gets the id, and a
        // non-collection gets it directly.
        if (Collection.class.isAssignableFrom(rewrittenDetachedArgument.getClass()))
        {
            Collection arguments = (Collection) rewrittenDetachedArgument;
            for (Object o : arguments)
            {
                MethodHandlerUtils.injectVirtualPublicationId(wrapperKey, o);
            }
        }
        else
        {
            MethodHandlerUtils.injectVirtualPublicationId(wrapperKey, rewrittenDetachedArgument);
        }
    }

    /**
     * Remove all the keys(relation id and customMetaId) for every children that the passed object has
     * 
     * @param rewrittenDetachedArgument
     */
    protected void removeItemMetaChildrenPropertiesId(Object rewrittenDetachedArgument)
    {
        LOG.debug("Remove itemMeta childern properties id.");
        // Only an ItemMeta, or the multimedia ComponentMeta of a BinaryMeta, is reset. A
        // collection or any other type passes through unchanged.
        if (rewrittenDetachedArgument instanceof ItemMeta)
        {
            ItemMeta meta = (ItemMeta) rewrittenDetachedArgument;
            resetItemMetaChildren(meta);
        }
        else if (rewrittenDetachedArgument instanceof BinaryMeta)
        {
            BinaryMeta meta = (BinaryMeta) rewrittenDetachedArgument;
            ComponentMeta cMeta = meta.getMultimediaMeta();
            // A BinaryMeta without a multimedia meta has no children to reset.
            if (cMeta != null)
            {
                resetItemMetaChildren(cMeta);
            }
        }
    }

    /**
     * Remove all the keys(relation id and customMetaId) for every children that the passed object has
     * 
     * @param meta
     */
    private void resetItemMetaChildren(ItemMeta meta)
    {
        LOG.debug("Reset ItemMeta children.");
        // Setting relation ids and custom meta value ids to 0 clears the keys copied from the
        // original storage. The children themselves stay attached.
        for (RelatedKeyword key : meta.getRelatedKeywords())
        {
            key.setRelationId(0);
        }
        for (CustomMetaValue metaValue : meta.getCustomMetaValues())
        {
            metaValue.setCustomMetaValueId(0);
        }
        // Only a null trustee is replaced, with an empty string. An existing value is kept.
        if (meta.getTrustee() == null)
        {
            meta.setTrustee("");
        }
    }

    /**
     * This method will build the log item and save it in the undo storage <br>
     * When the object passed is a collection, a log item is saved for each of its elements.
     * 
     * @param entity
     * @param undoTransaction
     * @param state
     * @throws WrapperHandlingException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws StorageException
     */
    protected void saveLogItemInUndoStorage(Object entity, UndoTransaction undoTransaction, UndoItemState state) throws WrapperHandlingException, IllegalAccessException, InvocationTargetException,
            StorageException
    {
        // Collections are walked recursively, so nested collections are flattened. An empty
        // collection stores no log item.
        if (Collection.class.isAssignableFrom(entity.getClass()))
        {

            for (Object item : (Collection) entity)
            {
                this.saveLogItemInUndoStorage(item, undoTransaction, state);
            }

        }
        else
        {
            LOG.debug("Saving LogItem in undo storage.");
            // A BinaryMeta gets two log items in the same state. The mapped default multimedia
            // ComponentMeta is logged first, then the BinaryMeta itself.
            if (entity instanceof BinaryMeta)
            {
                BinaryMeta binaryMeta = (BinaryMeta) entity;
                ComponentMeta componentMeta = MapperFactory.mapDefaultMultimediaComponentMeta(binaryMeta);
                LOG.debug("Added logItem for componentMeta that is related to BinaryMeta.");
                String objectKey = ObjectKeyBuilder.buildObjectKey(componentMeta);
                UndoServiceFactory.getUndoService().initializeMappingAndStoreUndoLogItem(undoTransaction, objectKey, state);
            }
            String objectKey = ObjectKeyBuilder.buildObjectKey(entity);
            UndoServiceFactory.getUndoService().initializeMappingAndStoreUndoLogItem(undoTransaction, objectKey, state);
        }

    }

    /**
     * Checks if the entity is still in the original storage. If not, the readResult might be either <code>null</code> or
     * an empty {@link Collection}
     * 
     * @param readResult
     * @return true if there are results in the original storage
     */
    protected boolean isEntityInOriginalStorage(Object readResult)
    {
        LOG.debug("Checking if the entity is in the original storage.");
        boolean value = true;
        // Only null or an empty collection counts as absent. Any other object, including a
        // non-empty collection, counts as present.
        if (readResult == null)
        {
            value = false;
        }
        else if (Collection.class.isAssignableFrom(readResult.getClass()) && ((Collection<?>) readResult).isEmpty())
        {
            value = false;
        }
        LOG.debug("is entity in original storage: {}", value);
        return value;
    }

    protected boolean isItemNotModifiedInThisTransaction(String objectKey, UndoTransaction undoTransaction) throws StorageException
    {
        UndoService undoService = UndoServiceFactory.getUndoService();
        java.lang.String transactionId = undoTransaction.getTransactionId();
        UndoLogItem sessionItem = undoService.findUndoLogItemByPrimaryKey(transactionId, objectKey);

        // Any existing log item for this transaction id and object key counts as modified,
        // whatever its state.
        boolean isNotModified = sessionItem == null;

        // The logged id comes from LocalThreadTransaction, while the lookup uses the id of
        // undoTransaction.
        LOG.debug("Item not modified in this transaction ({}): {}", LocalThreadTransaction.getTransactionId(), isNotModified);

        return isNotModified;
    }

}
