/*
 * Serves annotated read methods for a preview session by first calling the session DAO with
 * publication ids rewritten to session publication ids, then reconciling that answer with the real
 * DAO. If the session returns null, the real DAO is asked instead, and its object is dropped when
 * the session marks it REMOVED. Collections and QueryResults are filtered to this session's
 * entries and merged with real entries that are neither removed in the session nor already
 * present. A single object must map back to a real publication id, or an exception is thrown. The
 * session is extended after every successful read.
 */
package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.broker.querying.QueryResult;
import com.telmerex.broker.querying.QueryResultRow;
import com.telmerex.broker.querying.generators.QueryConstructor;
import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.model.session.PreviewSessionItem;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.persistence.session.SessionItemStateUtil;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.util.TCMURI;
import com.telmerex.wrapper.model.WrapperKey;
import com.telmerex.wrapper.utils.MethodHandlerUtils;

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
 * Handler for session read methods. This will remove session-removed entries,
 * rewrite deliver publication ids into session-db publication ids and merge
 * the session results with the results of the real DAO.
 *
 */
class ReadMethodHandler extends AbstractMethodHandler
{
    /**
     * The whole name must match: an optional prefix of word characters ending in an underscore,
     * then "publication", any repeats of "Id", then any digits. For example, "publicationId",
     * "item_publicationId2" and "publication" match, while "pubId" does not.
     */
    private static final Pattern PUB_ID_PATTERN = Pattern.compile("(\\w*_)?publication(Id)*(\\d)*");
    private static final Logger LOG = LoggerFactory.getLogger(ReadMethodHandler.class);

    /**
     * When true, the real DAO is consulted for collection and QueryResult reads only if the
     * session result is empty after filtering. The null-session-result path always consults it.
     */
    private final boolean hideRealResults;

    public ReadMethodHandler(BaseDAO wrappableDAO)
    {
        // The public constructor always merges real results with session results.
        this(wrappableDAO, false);
    }

    protected ReadMethodHandler(BaseDAO wrappableDAO, boolean hideRealResults)
    {
        super(wrappableDAO);
        this.hideRealResults = hideRealResults;
    }

    @Override
    boolean supportsMethod(Method method)
    {
        // Any method carrying ReadOperation qualifies, whatever the DAO type, so narrower read
        // handlers must be checked before this one in the factory's list.
        return method.getAnnotation(ReadOperation.class) != null;
    }

    @Override
    Object invokeMethod(final Method method, final Object[] args,
                        final PreviewSession session, final BaseDAO sessionDAO) throws SessionHandlingException
    {
        LOG.debug("Invoking read method: {} on DAO: {}", method.getName(), wrappableDAO);

        // Rewrite any publication identifiers
        Object[] rewrittenArguments = rewriteReadOperationArguments(session,
                method.getParameterAnnotations(), args);

        try
        {
            // Only the session DAO receives the rewritten arguments; every later real-DAO call in
            // this class gets the original args.
            Object result = MethodHandlerUtils.invokeMethod(sessionDAO, method, rewrittenArguments);
            Object finalResult;

            if (result != null)
            {
                LOG.debug("Session returned a result for method: {}.", method.getName());

                // Detach the session DAO result so any further changes will not be persisted
                // when we call other session DAO methods to help us decide how to handle
                // mixed real and session results.
                Object detachedResult = MethodHandlerUtils.detachObject(result);
                // The type test uses the live result's class while the handlers receive the
                // detached copy, and Collection is checked before QueryResult.
                Class<?> resultType = result.getClass();

                if (Collection.class.isAssignableFrom(resultType))
                {
                    finalResult = handleCollectionResult(method, args, session, detachedResult);
                }
                else if (QueryResult.class.isAssignableFrom(resultType))
                {
                    finalResult = handleQueryResult(method, args, session, detachedResult);
                }
                else
                {
                    finalResult = handleNormalResult(method, args, session, detachedResult);
                }
            }
            else
            {
                LOG.debug("Session DAO did not return a result, invoking original DAO method: {}.", method.getName());

                // Nothing in the session, so execute the read method against the real DAO.
                Object originalResult = MethodHandlerUtils.invokeMethod(wrappableDAO, method, args);

                if (originalResult != null)
                {
                    // Check that the original object is not flagged as removed in the session.
                    Object detachedResult = MethodHandlerUtils.detachObject(originalResult);

                    // The key is built from the live real object, not the detached one, and it is
                    // then used to look up the session state for that object.
                    String objectKey = SessionItemStateUtil.buildObjectKey(originalResult);

                    PreviewSessionItem sessionItem = SessionManagerFactory.getSessionManager().getSessionItem(session, objectKey);

                    SessionItemState itemState = SessionItemState.valueOf(sessionItem.getPreviewSessionState());

                    // Every state other than REMOVED, including NONE, lets the real object
                    // through.
                    if (itemState != SessionItemState.REMOVED)
                    {
                        LOG.debug("Session state for item is: {}", itemState);
                        finalResult = detachedResult;
                    }
                    else
                    {
                        finalResult = null;
                    }
                }
                else
                {
                    finalResult = null;
                }
            }

            // Only reached on success; any exception skips the extension.
            SessionManagerFactory.getSessionManager().extendSession(session);
            return finalResult;
        }
        catch (IllegalArgumentException | InvocationTargetException | IllegalAccessException e)
        {
            // Only reflection failures are wrapped here; a SessionHandlingException from the
            // helper methods propagates unchanged.
            throw buildSessionException(method, sessionDAO, e);
        }
    }

    private Object handleQueryResult(Method method, Object[] args, PreviewSession session, Object detachedResult)
            throws SessionHandlingException, InvocationTargetException,
            IllegalAccessException
    {
        List<QueryResultRow> sessionResultRows = ((QueryResult) detachedResult).getResultRows();
        List<QueryResultRow> currentSessionResultRows = new ArrayList<>();

        for (QueryResultRow row : sessionResultRows)
        {
            // Rows for which injecting the real publication id yields null are dropped from the
            // session side.
            QueryResultRow rewrittenRow = SessionQueryDAOUtil.injectRealPubIdIntoQueryResultRow(session, row);
            if (rewrittenRow != null)
                currentSessionResultRows.add(rewrittenRow);
        }

        // This requires the first original argument to be a QueryConstructor, since it supplies
        // the sort order for both session and real rows.
        Comparator<TCMURI> comparator = SessionQueryDAOUtil.getComparatorForSortingQueryRows((QueryConstructor) args[0]);

        // Rows without a TCMURI are left out, and rows whose URIs compare equal keep only the last
        // one put.
        TreeMap<TCMURI, QueryResultRow> resultRowMap = buildResultRowMap(currentSessionResultRows, comparator);

        // Check if there are results from the real (broker) DAO
        if (currentSessionResultRows.isEmpty() || !hideRealResults)
        {
            // The real query runs only when the session has no rows or real results are not
            // hidden.
            QueryResult realResult = (QueryResult) MethodHandlerUtils.invokeMethod(wrappableDAO, method, args);

            if (realResult != null && realResult.getResultRows().size() > 0)
            {
                List<QueryResultRow> realRows = realResult.getResultRows();
                for (QueryResultRow realRow : realRows)
                {
                    List<Object> items = SessionQueryDAOUtil.getQueryResultRowItems(realRow);

                    TCMURI tcmuri = SessionQueryDAOUtil.getTCMURIFromItem(items);

                    // Real rows without a TCMURI are skipped entirely.
                    if (tcmuri != null)
                    {
                        if (!SessionQueryDAOUtil.wasTCMRemovedInSession(tcmuri, session))
                        {
                            // A session row wins over a real row with the same URI. For example,
                            // with session {X} and real {X, Y, Z} where Z is removed in the
                            // session, the result holds the session row for X and the real row for
                            // Y, in comparator order.
                            if (!resultWasFoundInSession(resultRowMap, tcmuri))
                            {
                                // Sorted into place by the map's comparator
                                resultRowMap.put(tcmuri, realRow);
                            }
                        }
                    }
                }
            }
        }

        // Build final result from sorted set
        QueryResult result = new QueryResult();
        // The map's values iterate in comparator order, so the assembled QueryResult is sorted.
        for (QueryResultRow row : resultRowMap.values())
        {
            result.addResultRow(row);
        }

        return result;
    }

    private boolean resultWasFoundInSession(TreeMap<TCMURI, QueryResultRow> resultRowMap, TCMURI brokerTCMURI)
    {
        boolean found = false;
        // The check compares URIs by their string form through a linear scan over every key, so
        // direction does not affect the outcome, and URIs with equal strings match even if the
        // comparator would order them apart.
        for (TCMURI resultTCMUURI : resultRowMap.descendingKeySet())
        {
            if (resultTCMUURI.toString().equals(brokerTCMURI.toString()))
            {
                found = true;
                break;
            }
        }

        return found;
    }

    private TreeMap<TCMURI, QueryResultRow> buildResultRowMap(
            List<QueryResultRow> resultRows, Comparator<TCMURI> comparator)
            throws SessionHandlingException
    {
        TreeMap<TCMURI, QueryResultRow> results = new TreeMap<>(comparator);

        for (QueryResultRow row : resultRows)
        {
            List<Object> items = SessionQueryDAOUtil.getQueryResultRowItems(row);

            TCMURI tcmuri = SessionQueryDAOUtil.getTCMURIFromItem(items);

            if (tcmuri != null)
            {
                // A later row with an equal key replaces the earlier one.
                results.put(tcmuri, row);
            }
        }

        return results;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object handleCollectionResult(final Method method, final Object[] args, final PreviewSession session,
                                          Object result) throws SessionHandlingException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        // The detached collection is filtered and extended in place, then returned, so it must be
        // modifiable.
        Collection<?> sessionCollection = (Collection<?>) result;
        List<Object> otherSessionResults = new ArrayList<>();

        // First, remove all results which were not for this session.
        for (Object sessionObject : sessionCollection)
        {
            // Check that the objectKey is part of the current session.
            Object rewrittenSessionObject = MethodHandlerUtils.injectRealPublicationId(new WrapperKey(
                    session.getPublicationMappings(), session.getPreviewSessionId(), "internal_cd_session_db"), sessionObject);

            // The injected value is used only to test membership in this session; the object kept
            // in the collection is the original session object.
            if (rewrittenSessionObject == null)
            {
                // This object was not for our session, must not be returned.
                otherSessionResults.add(sessionObject);
            }
        }

        // Remove objects which belonged to other sessions
        sessionCollection.removeAll(otherSessionResults);

        // Second, if the session collection is not empty, and we are hiding results from the real DAO
        // return the session result collection immediately.
        if (sessionCollection.isEmpty() || !hideRealResults)
        {
            // Third, collect all the items from the real DAO.
            Object realResult = MethodHandlerUtils.invokeMethod(wrappableDAO, method, args);

            // A null real result leaves the filtered session collection as the answer.
            if (realResult != null)
            {
                if (Collection.class.isAssignableFrom(realResult.getClass()))
                {
                    Collection<?> realCollection = (Collection<?>) realResult;

                    // Fourth, combine the collections, removing any objects for which there
                    // is an entry in the session, and adding on any objects in the real
                    // collection for which there is no session object.
                    mergeCollections(sessionCollection, realCollection, session);
                }
                else
                {
                    LOG.error("The sessionDAO result was a collection while the result of the brokerDAO returned: {}", realResult.getClass());
                    // A session collection paired with a non-collection real result is treated as
                    // an error, not silently dropped.
                    throw new SessionHandlingException(
                            "The sessionDAO result was a collection while the result of the brokerDAO returned: "
                                    + realResult.getClass());
                }
            }
        }

        // The returned object is the same collection that was filtered and merged above.
        return result;
    }

    private Object handleNormalResult(final Method method, final Object[] args,
                                      final PreviewSession session,
                                      Object result) throws SessionHandlingException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        Object rewrittenSessionObject =
                MethodHandlerUtils.injectRealPublicationId(new WrapperKey(session.getPublicationMappings(),
                        session
                                .getPreviewSessionId(),
                        "internal_cd_session_db"
                ), result);

        // A null from injection means the object does not belong to this session's publications,
        // so the method throws instead of returning null.
        if (rewrittenSessionObject != null)
        {
            return rewrittenSessionObject;
        }

        throw new SessionHandlingException("Object from different session cannot be returned!!!");
    }

    /**
     * Rewrites the arguments of a read operation so that they refer to the
     * session publications.
     * 
     * @param session The preview session
     * @param annotations The annotations for the method
     * @param args The arguments for the method
     * @return The session read arguments
     * @throws SessionHandlingException
     */
    private Object[] rewriteReadOperationArguments(final PreviewSession session,
                                                   final Annotation[][] annotations,
                                                   final Object[] args) throws SessionHandlingException
    {
        // The array is created fresh, so any null argument simply stays null at its index.
        Object[] rewrittenArguments = new Object[args.length];

        for (int i = 0; i < args.length; i++)
        {
            Object argument = args[i];

            if (argument != null)
            {
                // Check if the arguments can be rewritten.
                if (Map.class.isAssignableFrom(argument.getClass()))
                {
                    rewrittenArguments[i] = rewriteMapArgs(session, argument);
                }
                else if (QueryConstructor.class.isAssignableFrom(argument.getClass()))
                {
                    // Detach the constructor before rewriting its publication parameters
                    QueryConstructor constructor = SessionQueryDAOUtil.detachQueryConstructor((QueryConstructor) argument);

                    // The rewritten parameters are added to the detached constructor returned by
                    // detachQueryConstructor, not to the argument passed in.
                    Map<String, Object> rewrittenParams = rewriteMapArgs(session, constructor.getQueryParameters());
                    constructor.addQueryParameters(rewrittenParams);
                    rewrittenArguments[i] = constructor;
                }
                else
                {
                    // Other arguments are rewritten only when a ParameterMeta annotation names
                    // them publicationId; otherwise they pass through unchanged.
                    rewrittenArguments[i] = rewriteRealArgument(session, annotations, i, argument);
                }
            }
            else
            {
                LOG.debug("Null argument does not need rewriting.");
            }
        }

        return rewrittenArguments;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> rewriteMapArgs(final PreviewSession session, final Object argument)
    {
        Object detachedObject = MethodHandlerUtils.detachObject(argument);
        Map<String, Object> initialMap = (Map<String, Object>) detachedObject;
        // The map is copied so non-publication entries keep their values. Reads come from
        // initialMap while writes go to the copy, so the map being iterated is never modified.
        Map<String, Object> queryParams = new HashMap<>(initialMap);

        LOG.debug("Found rewritable map or query parameters.");

        for (Map.Entry<String, Object> queryParam : initialMap.entrySet())
        {
            String paramName = queryParam.getKey();

            if (isPublicationIdParam(paramName))
            {
                Object paramValue = queryParam.getValue();

                // The value must be an Integer, or the cast fails. For example, {"publicationId":
                // 5, "schema": "x"} becomes {"publicationId": the session id reserved for 5,
                // "schema": "x"}.
                Integer convertedPublicationId = SessionManagerFactory.getSessionManager()
                        .reserveUniqueSessionPublicationId(session, (Integer) paramValue);

                LOG.debug("Session-publication ID for read method map parameter is {}.", convertedPublicationId);

                queryParams.put(paramName, convertedPublicationId);
            }
        }

        return queryParams;
    }

    @SuppressWarnings("unchecked")
    static protected void mergeCollections(Collection sessionCollection,
                                           Collection<?> realCollection,
                                           PreviewSession session) throws SessionHandlingException
    {
        // Keys of the session objects; null entries are skipped and never block a real object.
        Map<String, Object> sessionPKs = new HashMap<>();
        for (Object sessionObject : sessionCollection)
        {
            if (sessionObject != null)
            {
                String objectKey = SessionItemStateUtil.buildObjectKey(sessionObject);
                LOG.debug("objectKey={} for object: {}", objectKey, sessionObject);
                sessionPKs.put(objectKey, sessionObject);
            }
        }

        for (Object realObject : realCollection)
        {
            if (realObject != null)
            {
                String objectKey = SessionItemStateUtil.buildObjectKey(realObject);

                // Each real object's session state is looked up by the same kind of key built for
                // the session objects.
                PreviewSessionItem sessionItem = SessionManagerFactory.getSessionManager().getSessionItem(session, objectKey);

                SessionItemState itemState = SessionItemState.valueOf(sessionItem.getPreviewSessionState());

                // If the state is not removed, and there is no entry added to the session
                // for the same object. Then add the result from the real DAO into the result.
                if (!(itemState == SessionItemState.REMOVED) && !sessionPKs.containsKey(objectKey))
                {
                    // Add the real result to the list
                    sessionCollection.add(realObject);
                }
            }
        }
    }

    private static boolean isPublicationIdParam(final String paramName)
    {
        // matches() requires the whole name to fit the pattern, not just a substring.
        return PUB_ID_PATTERN.matcher(paramName).matches();
    }
}
