package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.querying.QueryResultRow;
import com.telmerex.broker.querying.criteria.Criteria;
import com.telmerex.broker.querying.generators.QueryConstructor;
import com.telmerex.broker.querying.generators.dao.QueryDAO;
import com.telmerex.broker.querying.sorting.Sorting;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.model.session.PreviewSessionItem;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.persistence.session.SessionItemStateUtil;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;
import com.telmerex.wrapper.model.WrapperKey;
import com.telmerex.wrapper.utils.MethodHandlerUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility / Helper class for the {@link QueryDAO} methods to execute in session context and assist in building the
 * {@link QueryResult} object.
 * 
 */
final class SessionQueryDAOUtil {

    private static final Logger LOG = LoggerFactory.getLogger(SessionQueryDAOUtil.class);

    /**
     * Matched against the lowercased order statement, which must begin with a space and name a
     * single itemid column with one direction word, e.g. " order by t.itemid desc". Any other
     * shape sorts ascending.
     */
    private static final Pattern ORDER_BY_PATTERN = Pattern.compile("^ order by (\\w)+.itemid (\\w)+$");

    private SessionQueryDAOUtil() {
    }

    /**
     * Get the {@link QueryConstructor} from the list of arguments
     * 
     * @param args
     * @param dao
     * @return
     * @throws StorageException
     */
    public static QueryConstructor getQueryConstructor(Object[] args, BaseDAO dao) throws StorageException {
        QueryConstructor queryConstructor;
        // Needs at least four arguments, though only the first three are read. A null or shorter
        // array is reported as a StorageException rather than failing on an index.
        if (args != null && args.length > 3) {
            // TODO: find out why should this cast always work?
            // Are there any queryDAOs that don't implement QueryDAO?
            QueryDAO queryDao = (QueryDAO) dao;
            // The first three arguments must be a String, a Criteria and a Sorting, in that order.
            // Otherwise the casts throw ClassCastException.
            queryConstructor = queryDao.generateQuery((String) args[0], (Criteria) args[1], (Sorting) args[2]);
        } else {
            throw new StorageException("Couldn't construct query to be executed!");
        }
        return queryConstructor;
    }

    /**
     * Build the {@link TCMURI} for {@link SessionItemState} analysis.
     * 
     * @param items
     * @return
     */
    public static TCMURI getTCMURIFromItem(List<Object> items) {
        // Reads the first entry, so an empty list throws IndexOutOfBoundsException. A first entry
        // that is neither an Integer nor an ItemMeta yields null.
        Object item = items.get(0);
        TCMURI tcmuri = null;
        if (Integer.class.isAssignableFrom(item.getClass())) {
            // An Integer row must hold at least three Integers, ordered like the ItemMeta branch
            // below: publication id, item id, item type.
            tcmuri = new TCMURI((Integer) items.get(0), (Integer) items.get(1), (Integer) items.get(2), 0);
        } else if (ItemMeta.class.isAssignableFrom(item.getClass())) {
            ItemMeta cItem = (ItemMeta) item;
            tcmuri = new TCMURI(cItem.getPublicationId(), cItem.getItemId(), cItem.getItemType(), 0);
        }
        return tcmuri;
    }

    /**
     * Replace the virtual pubId from a {@link QueryResult} row with the real one for the current {@link PreviewSession}
     * 
     * @param session
     * @param row
     * @return
     * @throws SessionHandlingException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static QueryResultRow injectRealPubIdIntoQueryResultRow(PreviewSession session, QueryResultRow row)
            throws SessionHandlingException, InvocationTargetException, IllegalAccessException {
        // Starts false, so an empty row, or one whose publication id has no mapping in this
        // session, makes the method return null.
        boolean foundInThisSession = false;

        // This is the list object held by the row itself, so the set below changes the row that is
        // returned, not a copy.
        List<Object> resultRowItems = getQueryResultRowItems(row);
        if (resultRowItems != null && !resultRowItems.isEmpty()) {
            Object item = resultRowItems.get(0);
            if (Integer.class.isAssignableFrom(item.getClass())) {
                Integer sessionPublicationId = (Integer) resultRowItems.get(0);
                Integer realPublicationId = SessionManagerFactory.getSessionManager().getRealPublicationId(session, sessionPublicationId);
                // A null, zero or negative id means there is no real publication for this session.
                // The row is then left unchanged and is not returned.
                if (realPublicationId != null && realPublicationId > 0) {
                    foundInThisSession = true;
                    resultRowItems.set(0, realPublicationId);
                }
            } else if (ItemMeta.class.isAssignableFrom(item.getClass())) {
                // For ItemMeta rows, a non-null result from the injection is what counts as found
                // in this session.
                foundInThisSession = MethodHandlerUtils
                        .injectRealPublicationId(
                                new WrapperKey(session.getPublicationMappings(), session.getPreviewSessionId(), "internal_cd_session_db"), item) != null ? true
                        : false;
            }
        } else {
            LOG.debug("The QueryResultRow is empty!");
        }
        // Callers get null for rows that do not belong to this session.
        return foundInThisSession ? row : null;
    }

    
    /**
     * Reads the private "resultItems" field by name. If that field is renamed, this fails at
     * runtime with a SessionHandlingException.
     */
    public static List<Object> getQueryResultRowItems(QueryResultRow row) throws SessionHandlingException {
        List<Object> items = null;
        try {
            // read the raw row items through reflection
            items = (List<Object>) getPrivateFieldValue("resultItems", row);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            LOG.debug("Couldn't access BrokerQuery session results!");
            throw new SessionHandlingException("Couldn't access BrokerQuery session results!");
        }
        return items;
    }

    /**
     * Get the value of a private field from an object.
     * 
     * @param fieldName
     * @param obj
     * @return
     * @throws NoSuchFieldException
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    public static Object getPrivateFieldValue(String fieldName, Object obj) throws NoSuchFieldException, IllegalAccessException {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses. An
        // instance of a subclass would therefore throw NoSuchFieldException.
        Field field = obj.getClass().getDeclaredField(fieldName);
        // Required because the fields read here are private. Without it, field.get throws
        // IllegalAccessException.
        field.setAccessible(true);
        return field.get(obj);
    }

    /**
     * Assess whether the current TCMURI was removed in preview session.
     * 
     * @return
     * @throws SessionHandlingException
     */
    public static boolean wasTCMRemovedInSession(TCMURI tcmuri, PreviewSession session) throws SessionHandlingException {
        String objectKey = SessionItemStateUtil.buildObjectKey(tcmuri);
        PreviewSessionItem sessionItem = SessionManagerFactory.getSessionManager().getSessionItem(session, objectKey);
        // Assumes the session holds an item for this key. The stored state must be the exact name
        // of a SessionItemState constant, or valueOf throws IllegalArgumentException.
        SessionItemState state = SessionItemState.valueOf(sessionItem.getPreviewSessionState());
        return state == SessionItemState.REMOVED ? true : false;
    }

    /**
     * Detach the {@link QueryConstructor} from the wrapped {@link BrokerQuery} to perform query execution later.
     * 
     * @param constructor
     * @return
     * @throws SessionHandlingException
     */
    public static QueryConstructor detachQueryConstructor(QueryConstructor constructor) throws SessionHandlingException {
        // Copies the from, order, select and where parts plus the parameters into a fresh
        // constructor, so the query can be run later. All four fields must be non-null, since
        // toString is called on each.
        QueryConstructor detachedConstructor = new QueryConstructor();
        try {
            detachedConstructor.addFromStatement(getPrivateFieldValue("fromQuery", constructor).toString());
            detachedConstructor.addOrderStatement(getPrivateFieldValue("orderQuery", constructor).toString());
            detachedConstructor.addSelectStatement(getPrivateFieldValue("selectQuery", constructor).toString());
            detachedConstructor.addWhereStatement(getPrivateFieldValue("whereQuery", constructor).toString());
            detachedConstructor.addQueryParameters(constructor.getQueryParameters());
        } catch (IllegalAccessException | NoSuchFieldException e) {
            LOG.debug("Couldn't detach BrokerQuery session results!");
            throw new SessionHandlingException("Couldn't detach BrokerQuery session results!");
        }
        return detachedConstructor;
    }

    /**
     * Assess the desired comparator for sorting query rows, based on the sorting arguments.
     * 
     * @param constructor
     * @return
     * @throws SessionHandlingException
     */
    public static Comparator<TCMURI> getComparatorForSortingQueryRows(QueryConstructor constructor) throws SessionHandlingException {
        Comparator<TCMURI> comparator = null;
        try {
            // The raw order statement. It is lowercased before matching, so the case used in the
            // query text does not matter.
            String order = getPrivateFieldValue("orderQuery", constructor).toString();
            // only an "order by <alias>.itemid desc" statement gives descending order
            if (StringUtils.isNotEmpty(order) && ORDER_BY_PATTERN.matcher(order.toLowerCase()).matches()) {
                // yup, we have the match descending
                if (order.toLowerCase().endsWith("desc")) {
                    // A factor of -1 reverses TCMComparator, e.g. item ids 3 and 7 sort as 7, 3.
                    comparator = new TCMComparator(-1);
                } else {
                    comparator = new TCMComparator(1);
                }
            } else {
                // Any order other than a single itemid column, including none at all, falls back
                // to ascending.
                comparator = new TCMComparator(1);
            }
        } catch (IllegalAccessException | NoSuchFieldException e) {
            LOG.debug("Couldn't access the BrokerQuery properties!");
            throw new SessionHandlingException("Couldn't access the BrokerQuery properties!");
        }
        return comparator;
    }
}
