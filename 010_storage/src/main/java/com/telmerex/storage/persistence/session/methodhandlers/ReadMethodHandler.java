/*
 * Serves read calls made during a preview session by running them first against the session DAO
 * and then combining the answer with the wrapped DAO's data. invokeMethod rewrites publication ids
 * in the arguments, calls the session DAO, detaches the result and hands it to one of three
 * handlers by result kind: collection, QueryResult or single object. The collection and query
 * handlers also call the wrapped DAO and add its items unless the session already holds them or
 * marks them REMOVED. A null session result falls back to the wrapped DAO alone, and each read
 * that completes without an exception extends the session.
 */
package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.broker.querying.QueryResult;
import com.telmerex.broker.querying.QueryResultRow;
import com.telmerex.broker.querying.generators.QueryConstructor;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.persistence.session.SessionItemStateUtil;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.storage.session.model.PreviewSessionItem;
import com.telmerex.util.TCMURI;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ReadMethodHandler redirects read only method invocations to the session DAO. <br/><br/>
 * It gets the result - single object, collection or broker query result - from the session DAO, detaches it and
 * merges it with the data of the original DAO that is not present in the session, leaving out items that were
 * removed in the session. When the session DAO returns nothing, the original DAO method is invoked instead.
 *
 */
public class ReadMethodHandler extends AbstractMethodHandler {

	/**
	 * Matches whole parameter names such as "publication", "publicationId", "publicationId2" or
	 * "item_publicationId"; the match is case-sensitive, so "PublicationId" is not treated as a
	 * publication id.
	 */
	private static final Pattern PUB_ID_PATTERN = Pattern.compile("(\\w*_)?publication(Id)*(\\d)*");
	private final Logger log = LoggerFactory.getLogger(ReadMethodHandler.class);

	public ReadMethodHandler(BaseDAO wrappableDAO) {
		super(wrappableDAO);
	}

	/**
	 * Returns null when the session returns nothing and the wrapped DAO also returns null, or when
	 * the wrapped item's session state is REMOVED. Only the session DAO receives the rewritten
	 * arguments; every call to the wrapped DAO, here and in the handlers, uses the caller's
	 * original args.
	 */
	@Override
	Object invokeMethod(Method method, Object[] args, PreviewSession session, BaseDAO sessionDAO) throws SessionHandlingException {
		Object finalResult = null;

		log.debug("Invoking read method: {} on dao: {}.", method.getName(), wrappableDAO);

		// Rewrite publication ids to session publication ids
		Object[] rewrittenArguments = rewriteReadOperationArguments(session, method.getParameterAnnotations(), args);

		try {
			// Reflection failures from this call or from the handlers below are caught at the end
			// of the try and wrapped in a SessionHandlingException.
			Object result = MethodHandlerUtils.invokeSession(sessionDAO, method, rewrittenArguments);

			if (result != null) {
				log.debug("Session returned a result for method: {}.", method.getName());
				// The type checks below test the class of the raw result, while the handlers work
				// on the detached object.
				Object detachedResult = MethodHandlerUtils.detachObject(result);

				if (Collection.class.isAssignableFrom(result.getClass())) {
					finalResult = handleCollectionResult(method, args, session, detachedResult);
				}
				else if (QueryResult.class.isAssignableFrom(result.getClass())) {
					finalResult = handleQueryResult(method, args, session, detachedResult);
				}
				else {
					finalResult = handleNormalResult(method, args, session, detachedResult);
				}
			}
			else {
				log.debug("Session DAO did not return a result, invoking original DAO method: {}.", method.getName());
				Object originalResult = MethodHandlerUtils.invokeOriginal(wrappableDAO, method, args);

				if (originalResult != null) {
					Object detachedResult = MethodHandlerUtils.detachObject(originalResult);

					// No item in DB that is published in session. Does a state in session exists?
					String objectKey = SessionItemStateUtil.buildObjectKey(originalResult);

					// The item has no session result, so its state is looked up by object key; an
					// item deleted in this session stays hidden and finalResult stays null.
					PreviewSessionItem sessionItem = SessionManagerFactory.getSessionManager().getSessionItem(session, objectKey);
					SessionItemState itemState = SessionItemState.valueOf(sessionItem.getPreviewSessionState());
					if (itemState != SessionItemState.REMOVED) {
						finalResult = detachedResult;

						log.debug("Session state for item is: {}", itemState);
					}
				}
			}

			// Reached on both branches, even when finalResult is null; it is skipped when an
			// exception propagates out of the try.
			SessionManagerFactory.getSessionManager().extendSession(session);
		}
		catch (IllegalArgumentException e) {
			throw buildSessionException(method, sessionDAO, e);
		}
		catch (IllegalAccessException e) {
			throw buildSessionException(method, sessionDAO, e);
		}
		catch (InvocationTargetException e) {
			throw buildSessionException(method, sessionDAO, e);
		}

		return finalResult;
	}

	/**
	 * Session rows first get their real publication ids back, then are keyed by TCMURI in a
	 * TreeMap ordered by the comparator built from the query constructor in args[0]. Wrapped-DAO
	 * rows are added only when their TCMURI is not already a key under that comparator and was not
	 * removed in the session, so session rows win on conflicts. Rows whose TCMURI is null are
	 * dropped from both sides, and the returned QueryResult lists rows in comparator order.
	 */
	private Object handleQueryResult(Method method, Object[] args, PreviewSession session, Object detachedResult) throws SessionHandlingException, InvocationTargetException, IllegalAccessException {

		List<QueryResultRow> resultRows = ((QueryResult) detachedResult).getResultRows();

		for (QueryResultRow row : resultRows) {

			// for the query result we need to inject the real pub ids for every item
			SessionQueryDAOUtil.injectRealPubIdIntoQueryResultRow(session, row);
		}

		Comparator<TCMURI> comparator = SessionQueryDAOUtil.getComparatorForSortingQueryRows((QueryConstructor) args[0]);
		TreeMap<TCMURI, QueryResultRow> resultRowMap = buildResultRowMap(resultRows, comparator);

		// Called with the caller's args, so this query runs with the real publication ids rather
		// than the session ones.
		QueryResult realResult = (QueryResult) MethodHandlerUtils.invokeOriginal(wrappableDAO, method, args);

		if (null != realResult && realResult.getResultRows().size() > 0) {
			List<QueryResultRow> realRows = realResult.getResultRows();

			for (QueryResultRow realRow : realRows) {
				List<Object> items = SessionQueryDAOUtil.getQueryResultRowItems(realRow);
				TCMURI tcmuri = SessionQueryDAOUtil.getTCMURIFromItem(items);
				if (tcmuri != null && !resultRowMap.containsKey(tcmuri) && !SessionQueryDAOUtil.wasTCMRemovedInSession(tcmuri, session)) {
					resultRowMap.put(tcmuri, realRow);
				}
			}
		}

		QueryResult result = new QueryResult();
		for(QueryResultRow row : resultRowMap.values())
		{
			result.addResultRow(row);
		}
		return result;
	}

	/**
	 * A later row whose key is equal under the comparator replaces the earlier one, so duplicates
	 * collapse to the last row seen.
	 */
	private TreeMap<TCMURI, QueryResultRow> buildResultRowMap(List<QueryResultRow> resultRows, Comparator<TCMURI> comparator) throws SessionHandlingException {

		TreeMap<TCMURI, QueryResultRow> results = new TreeMap<TCMURI, QueryResultRow>(comparator);

		for (QueryResultRow row : resultRows) {
			List<Object> items = SessionQueryDAOUtil.getQueryResultRowItems(row);
			TCMURI tcmuri = SessionQueryDAOUtil.getTCMURIFromItem(items);
			if (tcmuri != null) {
				results.put(tcmuri, row);
			}
		}
		return results;
	}

	/**
	 * Works on the detached collection in place and returns that same collection: entries for
	 * which injectRealPublicationId returns null are removed, then the wrapped DAO's items are
	 * appended by mergeCollections. A non-collection result from the wrapped DAO is rejected with
	 * SessionHandlingException; a null one leaves just the filtered session entries.
	 */
	@SuppressWarnings("unchecked")
	private Object handleCollectionResult(Method method, Object[] args, PreviewSession session, Object result)
			throws SessionHandlingException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Collection<?> sessionColletion = (Collection<?>) result;
		@SuppressWarnings("rawtypes")
		List otherSessionResults = new ArrayList();

		for (Object sessionObject : sessionColletion) {
			Object rewrittenSessionObject = MethodHandlerUtils.injectRealPublicationId(session, sessionObject);

			if (rewrittenSessionObject == null) {
				otherSessionResults.add(sessionObject);
			}
		}
		// Removal is done after the loop so the collection is not modified while it is being
		// iterated.
		sessionColletion.removeAll(otherSessionResults);

		// invoke original dao method
		Object realResult = MethodHandlerUtils.invokeOriginal(wrappableDAO, method, args);

		if (realResult != null) {

			if (!Collection.class.isAssignableFrom(realResult.getClass())) {
				log.error("The sessionDAO result was a collection while the result of the brokerDAO returned a {}.",
						realResult.getClass());
				throw new SessionHandlingException("The sessionDAO result was a collection while the result of the brokerDAO returned a " + realResult.getClass() + ".");
			}
			Collection<?> realColletion = (Collection<?>) realResult;
			mergeCollections(sessionColletion, realColletion, session);

		}
		return result;
	}

	/**
	 * A null from injectRealPublicationId is treated as an object from a different session and
	 * turned into an exception rather than a null result.
	 */
	private Object handleNormalResult(Method method, Object[] args, PreviewSession session, Object result) throws SessionHandlingException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Object rewrittenSessionObject = MethodHandlerUtils.injectRealPublicationId(session, result);
		if (rewrittenSessionObject != null) {
			return rewrittenSessionObject;
		}
		else {
			throw new SessionHandlingException("Object from different session cannot be returned!!!");
		}
	}

	/**
	 * Produces a new array of the same length: Map arguments and query constructors get their
	 * publication-id parameters mapped to session ids, other values go to rewriteRealArgument with
	 * their parameter annotations and index, and null arguments stay null in the new array.
	 */
	private Object[] rewriteReadOperationArguments(PreviewSession session, Annotation[][] annotations, Object[] args) throws SessionHandlingException {
		Object[] rewrittenArguments = new Object[args.length];

		for (int paramNo = 0; paramNo < args.length; paramNo++) {
			Object argument = args[paramNo];

			if (argument != null) {
				if (Map.class.isAssignableFrom(argument.getClass())) {
					rewrittenArguments[paramNo] = rewriteMapArgs(session, argument);
				}
				else if (QueryConstructor.class.isAssignableFrom(argument.getClass())) {
					// get the detached constructor and rewrite its parameter map so that the query
					// uses session pub ids
					QueryConstructor constructor = SessionQueryDAOUtil.detachQueryConstructor((QueryConstructor) argument);
					// The rewritten parameters are added back to the detached constructor, and
					// that constructor is what the session DAO receives.
					Map<String, Object> rewrittenParams = rewriteMapArgs(session, constructor.getQueryParameters());
					constructor.addQueryParameters(rewrittenParams);
					rewrittenArguments[paramNo] = constructor;
				}
				else {
					rewrittenArguments[paramNo] = rewriteRealArgument(session, annotations, paramNo, argument);
				}
			}
			else {
				log.debug("Null argument does not need rewritting.");
			}
		}
		return rewrittenArguments;
	}

	/**
	 * Replaced any publication ID from real ones to session ones, in order to be fetched in session
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> rewriteMapArgs(PreviewSession session, Object argument) {
		Object detachedObject = MethodHandlerUtils.detachObject(argument);
		Map<String, Object> initialMap = (Map<String, Object>) detachedObject;
		// Updates go into this copy while the loop reads initialMap, so the map being iterated is
		// never modified.
		Map<String, Object> queryParams = new HashMap<String, Object>(initialMap);
		log.debug("Found rewritable map or query parameters.");

		for (Map.Entry<String, Object> queryParam : initialMap.entrySet()) {
			String paramName = queryParam.getKey();

			if (isPublicationIdParam(paramName)) {

				Object paramValue = queryParam.getValue();
				// The value is cast to Integer, so a publication-id parameter holding another type
				// throws ClassCastException here.
				Integer convertedPublicationId = SessionManagerFactory.getSessionManager().reserveUniqueSessionPublicationId(session, (Integer) paramValue);

				log.debug("Session-publication ID for read method map parameter is {}.", convertedPublicationId);
				queryParams.put(paramName, convertedPublicationId);
			}
		}

		return queryParams;
	}

	/**
	 * Session objects are indexed by object key; a wrapped-DAO object is appended only if its key
	 * is absent from that index and its session state is not REMOVED. Null entries are skipped on
	 * both sides. For example, session objects {A} and real objects A, B (state REMOVED) and C
	 * leave the collection as the session's A plus the real C.
	 */
	private static void mergeCollections(Collection sessionColletion, Collection<?> realColletion, PreviewSession session) throws SessionHandlingException {
		Map<String, Object> sessionPKs = new HashMap<String, Object>();
		for (Object sessionObject : sessionColletion) {
			if (sessionObject != null) {
				sessionPKs.put(SessionItemStateUtil.buildObjectKey(sessionObject), sessionObject);
			}
		}
		for (Object realObject : realColletion) {
			if (realObject != null) {
				String objectKey = SessionItemStateUtil.buildObjectKey(realObject);
				PreviewSessionItem sessionItem = SessionManagerFactory.getSessionManager().getSessionItem(session, objectKey);
				SessionItemState itemState = SessionItemState.valueOf(sessionItem.getPreviewSessionState());

				if (itemState != SessionItemState.REMOVED && !sessionPKs.containsKey(objectKey)) {
					sessionColletion.add(realObject);
				}
			}
		}
	}

	/**
	 * matches() requires the whole name to fit the pattern, so a name like "mypublicationIdList"
	 * is not rewritten.
	 */
	private static boolean isPublicationIdParam(String paramName) {
		return PUB_ID_PATTERN.matcher(paramName).matches();
	}

}
