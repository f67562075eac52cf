/*
 * Records the state a remove method is about to delete, so the removal can be undone. invokeMethod
 * reads the current entity from the original DAO using the read method named by the called
 * method's RemoveOperation annotation. When that entity is in the original storage, it is written
 * into the undo DAO through the annotation's write method and logged as REMOVED. A list whose
 * first element is a ReferenceEntry is stored element by element. supportsMethod decides which
 * remove signatures this handler takes and leaves the others to the binary, taxonomy and structure
 * group checks.
 */
package com.telmerex.storage.persistence.undo.methodhandlers;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ReferenceEntry;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.model.undo.UndoTransaction;
import com.telmerex.storage.persistence.undo.UndoHandlingException;
import com.telmerex.storage.persistence.undo.UndoItemState;
import com.telmerex.storage.persistence.undo.methodhandlers.utils.UndoMethodHandlerUtils;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.wrapper.exceptions.WrapperHandlingException;
import com.telmerex.wrapper.utils.MethodHandlerUtils;
import com.telmerex.wrapper.utils.ObjectKeyBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveMethodHandlerForUndo extends AbstractMethodHandlerForUndo {

	private static final Logger LOG = LoggerFactory.getLogger(RemoveMethodHandlerForUndo.class);

	public RemoveMethodHandlerForUndo(BaseDAO originalDAO) {
		super(originalDAO);
	}

	@Override
	protected Object invokeMethod(final Method method, final Object[] args, final BaseDAO undoDAO,
	                              final UndoTransaction undoTransaction) throws UndoHandlingException {
		try {
			LOG.debug("Invoking remove method: {} in transaction {}.", method.getName(), LocalThreadTransaction
					.getTransactionId());
			// Built with the method rather than an annotation, so the read uses the called
			// method's own annotations and takes its parameter values from the call arguments in
			// args.
			final ExecuteAnnotationOperation executeReadMethod = new ExecuteAnnotationOperation(originalDAO, args,
					method);
			final Object readResult = executeReadMethod.executeRead();
			// Only results accepted by isEntityInOriginalStorage are copied to the undo storage;
			// otherwise nothing is recorded.
			if (isEntityInOriginalStorage(readResult)) {
				if (isReferenceEntries(readResult)) {
					LOG.debug("Entity is a ReferenceEntry");
					Collection collectionResult = (Collection) readResult;
					for (Object object : collectionResult) {
						saveEntityInUndoStorage(method, args, object, undoDAO, undoTransaction);
					}
				} else {
					saveEntityInUndoStorage(method, args, readResult, undoDAO, undoTransaction);
				}
			}
		} catch (NoSuchMethodException e) {
			// Each reflective, storage or wrapper failure is turned by buildUndoException into the
			// UndoHandlingException this method declares.
			throw buildUndoException(method, undoDAO, e);
		} catch (StorageException e) {
			throw buildUndoException(method, undoDAO, e);
		} catch (IllegalArgumentException e) {
			throw buildUndoException(method, undoDAO, e);
		} catch (IllegalAccessException e) {
			throw buildUndoException(method, undoDAO, e);
		} catch (InvocationTargetException e) {
			throw buildUndoException(method, undoDAO, e);
		} catch (WrapperHandlingException e) {
			throw buildUndoException(method, undoDAO, e);
		}
		// Always null: neither the read result nor the write outcome is passed back.
		return null;
	}

	@Override
	protected boolean supportsMethod(Method method, Object[] args) {
		// Two-integer removes are taken unless another handler claims them. Removes with two
		// integers and a String are taken unless the binary variants check matches. Any other
		// remove operation is always taken.
		if (MethodHandlerUtils.isRemoveOperation(method)) {
			if (UndoMethodHandlerUtils.checkTwoParametersAreIntegers(method)) {
				return !isCurrentMethodHandledByDifferentHandler(method, args);
			} else if (UndoMethodHandlerUtils.checkTwoParametersAreIntegersAndThirdString(method)) {
				return !UndoMethodHandlerUtils.checkBinaryMethodHandlerHandlesForVariants(method, args);
			} else {
				return true;
			}
		}
		return false;
	}

	private boolean isCurrentMethodHandledByDifferentHandler(Method method, Object[] args) {
		// removeBinary is always left to another handler, even though it matches the two-integer
		// signature.
		if (method.getName().equals("removeBinary")) {
			return true;
		} else {
			return UndoMethodHandlerUtils.checkTaxonomyMethodHandlerHandles(method, args) ||
					UndoMethodHandlerUtils.checkStructureGroupMethodHandlerHandles(method, args);
		}
	}

	private boolean isReferenceEntries(final Object readResult) {
		// Only the first element is checked, so an empty list is never treated as reference
		// entries.
		if (readResult instanceof List<?>) {
			List<?> list = (List<?>) readResult;
			if (!list.isEmpty() && list.get(0) instanceof ReferenceEntry) {
				LOG.debug("Entity is a ReferenceEntry");
				return true;
			}
		}
		return false;
	}

	private void saveEntityInUndoStorage(final Method method, final Object[] args, final Object readResult,
	                                     final BaseDAO undoDAO, final UndoTransaction undoTransaction)
			throws StorageException, WrapperHandlingException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, UndoHandlingException {
		LOG.debug("Saving entity in undo storage");
		// The key comes from the entity as read, before its properties are rewritten for the undo
		// transaction.
		String objectKey = ObjectKeyBuilder.buildObjectKey(readResult);
		final Object rewrittenDetachedArgument = rewriteObjectProperties(readResult, undoTransaction);
		// An item already modified in this transaction is not written or logged again, so the
		// state stored earlier is kept.
		if (isItemNotModifiedInThisTransaction(objectKey, undoTransaction)) {
			// Built on undoDAO so the write method named in RemoveOperation runs against the undo
			// storage. The rewritten entity reaches it under the "#readResult" value name.
			final ExecuteAnnotationOperation executeMethod = new ExecuteAnnotationOperation(undoDAO, args, method);
			executeMethod.executeWrite(rewrittenDetachedArgument);
			LOG.debug("Stored entity in the undo database: {}", rewrittenDetachedArgument);
			saveLogItemInUndoStorage(readResult, undoTransaction, UndoItemState.REMOVED);
		}
	}
}
