package com.telmerex.storage.persistence.undo.methodhandlers;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;
import com.telmerex.storage.KeywordRelation;
import com.telmerex.storage.Publication;
import com.telmerex.storage.TaxonomyItem;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.model.undo.UndoLogItem;
import com.telmerex.storage.model.undo.UndoTransaction;
import com.telmerex.storage.persistence.undo.UndoHandlingException;
import com.telmerex.storage.persistence.undo.UndoItemState;
import com.telmerex.storage.undo.UndoService;
import com.telmerex.storage.undo.UndoServiceFactory;
import com.telmerex.util.ArrayUtils;
import com.telmerex.wrapper.exceptions.WrapperHandlingException;
import com.telmerex.wrapper.utils.MethodHandlerUtils;
import com.telmerex.wrapper.utils.ObjectKeyBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteMethodHandlerForUndo extends AbstractMethodHandlerForUndo {

    private static final Logger LOG = LoggerFactory.getLogger(WriteMethodHandlerForUndo.class);

    /**
     * The DAO passed here is kept as originalDAO, and invokeMethod reads the current entity from
     * it.
     */
    protected WriteMethodHandlerForUndo(BaseDAO originalDAO) {
        super(originalDAO);
    }

    /**
     * Records undo state for one write and always returns null. An entity already in the original
     * store is snapshotted into undo storage. An entity not found there is logged as ADDED. It is
     * logged as MODIFIED instead when this transaction's log already marks it REMOVED.
     */
    @Override
    protected Object invokeMethod(Method writeMethod, Object[] args, BaseDAO undoDAO, UndoTransaction undoTransaction) throws UndoHandlingException {
        try {
            LOG.debug("Invoking write method: {}.", writeMethod.getName());

            ExecuteAnnotationOperation executeOperation = new ExecuteAnnotationOperation(originalDAO, args, writeMethod);
            // Invoke the corresponding get method to verify whether the item is in store.
            Object readResult = executeOperation.executeRead();

            // The read runs against originalDAO before anything is written, so the snapshot holds
            // the entity's state before this write.
            if (isEntityInOriginalStorage(readResult)) {
                saveEntityInUndoStorage(writeMethod, args, readResult, undoDAO, undoTransaction);
            } else {
                Object entity = executeOperation.getArgument();
                String entityKey = ObjectKeyBuilder.buildObjectKey(entity);
                // The lookup uses the key built from the write argument, because there is no
                // stored entity to build it from.
                UndoLogItem undoLogItem = getUndoLogItem(entityKey, undoTransaction);
                // Scenario: In CM the entity was at first modified and deleted in the same transaction. The entity was modified in undo storage and then removed
                //           from it. Fastly the user changed his mind and he is adding back the entity removed earlier from the database. This case
                //           could appear only for storage entities that could be removed in CM.
                if (undoLogItem != null && undoLogItem.getUndoState() == UndoItemState.REMOVED.getIntValue()) {
                    LOG.debug("Entity earlier removed in this transaction, now adding it back. {}", entityKey);
                    UndoServiceFactory.getUndoService().initializeMappingAndStoreUndoLogItem(undoTransaction, entityKey, UndoItemState.MODIFIED);
                // Scenario: Item is not in the original storage and was not removed earlier in this transaction, so it is logged as added.
                } else {
                    saveLogItemInUndoStorage(executeOperation.getArgument(), undoTransaction, UndoItemState.ADDED);
                }
            }

            return null;
            // Deal with exceptions.
        } catch (NoSuchMethodException e) {
            // All six failure types are rethrown the same way, through buildUndoException with the
            // write method and the undo DAO.
            throw buildUndoException(writeMethod, undoDAO, e);
        } catch (IllegalArgumentException e) {
            throw buildUndoException(writeMethod, undoDAO, e);
        } catch (IllegalAccessException e) {
            throw buildUndoException(writeMethod, undoDAO, e);
        } catch (InvocationTargetException e) {
            throw buildUndoException(writeMethod, undoDAO, e);
        } catch (StorageException e) {
            throw buildUndoException(writeMethod, undoDAO, e);
        } catch (WrapperHandlingException e) {
            throw buildUndoException(writeMethod, undoDAO, e);
        }
    }


    /**
     * Accepts write operations unless the argument MethodHandlerUtils.getArgument returns for 1 is
     * a TaxonomyItem or KeywordRelation. Those writes are left to other handlers. A null argument
     * is accepted.
     */
    @Override
    protected boolean supportsMethod(Method method, Object[] args) {
        if (MethodHandlerUtils.isWriteOperation(method)) {
            // Check if there is a case which this class wraps a DAO which does not wrap the TaxonomyItemDAO neither the KeywordRelationDAO.
            Object object = MethodHandlerUtils.getArgument(args, 1);
            return (object == null || (!(object instanceof TaxonomyItem) && !(object instanceof KeywordRelation)));
        }
        return false;
    }

    /**
     * The log item is saved only after the reflective write returns. If invoke throws, the
     * exception propagates and no MODIFIED log item is stored.
     */
    private void saveEntityInUndoStorage(Method writeMethod, Object[] args, Object readResult, BaseDAO undoDAO, UndoTransaction undoTransaction)
            throws WrapperHandlingException, IllegalAccessException, InvocationTargetException, StorageException {

        LOG.debug("Saving entity in undo storage");

        String objectKey = ObjectKeyBuilder.buildObjectKey(readResult);
        // The rewrite runs before the check, so it happens even when nothing is then written.
        Object detachedArgument = rewriteObjectProperties(readResult, undoTransaction);
        // Checks if the item was not already modified in this transaction and if the write really changes the entity.
        if (isItemNotModifiedInThisTransaction(objectKey, undoTransaction) && checkIfNotWrittenOftenCases(readResult, args)) {
            // Write entity in the undo db and save log item in database.
            if (methodHasOneParameter(writeMethod)) {
                writeMethod.invoke(undoDAO, detachedArgument);
            } else {
                Object[] parameters = buildParametersArrayForWrite(writeMethod, args, detachedArgument, undoTransaction);
                writeMethod.invoke(undoDAO, parameters);
            }
            LOG.debug("Entity stored in the undo database");
            // Insert a new log item corresponding to the current write operation on an entity in the undo database.
            // Note that only after the touched DAO method to successfully end execution the log item will be inserted.
            saveLogItemInUndoStorage(readResult, undoTransaction, UndoItemState.MODIFIED);
        }
    }

    /**
     * Returns false only when the stored entity and the first argument are both Publications with
     * equal toString values. Such a write changes nothing, so no copy is kept. Non-Publication
     * entities and empty args always return true.
     */
    private boolean checkIfNotWrittenOftenCases(Object readResult, Object[] args) {
        boolean result = true;
        // Is another case where the write execution is done with no real change on entity:
        // i.e. execDao.write(publication1, receivers1);
        if (isEntityPublication(readResult) && ArrayUtils.isNotEmpty(args) && isFirstArgumentPublication(args[0])) {
            // Check if there is really an change.
            result = !readResult.toString().equals(args[0].toString());
        }

        return result;
    }

    // Check if the argument is meta data typed of Publication or of a subclass of Publication.
    private boolean isFirstArgumentPublication(Object entity) {
        // The null check is needed because isEntityPublication calls getClass on its argument.
        return entity != null && isEntityPublication(entity);
    }

    // Returns true if the entity is Publication or a subclass of Publication.
    private boolean isEntityPublication(Object entity) {
        return Publication.class.isAssignableFrom(entity.getClass());
    }

    private UndoLogItem getUndoLogItem(String objectKey, UndoTransaction undoTransaction) throws StorageException {
        UndoService service = UndoServiceFactory.getUndoService();
        return service.findUndoLogItemByPrimaryKey(undoTransaction.getTransactionId(), objectKey);
    }

    /**
     * The result has the same length as args. Order matters at each index. A publicationId
     * parameter first gets a reserved undo publication id. A type-compatible argument then
     * overrides that with the detached entity. Any slot still null falls back to the caller's
     * argument, including a null reserved id.
     */
    private Object[] buildParametersArrayForWrite(Method writeMethod, Object[] args, Object rewrittenDetachedArgument, UndoTransaction undoTransaction) {
        LOG.debug("Build parameters array for write.");
        Object[] parameters = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Annotation[] annotations = writeMethod.getParameterAnnotations()[i];
            if (annotations != null && annotations.length > 0) {
                for (Annotation a : annotations) {
                    if (ParameterMeta.class.isAssignableFrom(a.getClass()) && "publicationId".equals(((ParameterMeta) a).name())) {
                        // The cast assumes the publicationId argument is an Integer, or null.
                        parameters[i] = UndoServiceFactory.getUndoService().reserveNewUndoPublicationId(undoTransaction, (Integer) args[i]);
                    }
                }
            }
            if (isArgumentAndDetachedArgumentSameType(args[i], rewrittenDetachedArgument)) {
                parameters[i] = rewrittenDetachedArgument;
            }
            if (parameters[i] == null) {
                parameters[i] = args[i];
            }
        }

        return parameters;
    }

    private boolean isArgumentAndDetachedArgumentSameType(Object args, Object rewrittenDetachedArgument) {
        boolean objectsNotNull = args != null && rewrittenDetachedArgument != null;
        // A CharacterData argument counts as a match whatever the detached argument's class is, as
        // long as both are non-null.
        boolean value = objectsNotNull && (args.getClass().isAssignableFrom(rewrittenDetachedArgument.getClass()) || (args instanceof CharacterData));
        LOG.trace("Argument and detached argument are same type: {}", value);

        return value;
    }

    private boolean methodHasOneParameter(Method method) {
        // The parameter-annotation array has one entry per parameter, so this compares the
        // parameter count.
        boolean value = method.getParameterAnnotations().length == 1;
        LOG.trace("Method has one parameter: {}", value);

        return value;
    }

}
