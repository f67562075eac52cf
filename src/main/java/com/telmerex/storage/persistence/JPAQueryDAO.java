/*
 * Runs query strings against a JPA storage and builds simple item queries for the broker's
 * querying layer. The four-argument executeQuery has generateQuery assemble a select of
 * publication id, item id and item type, then runs it through the QueryConstructor overload. That
 * overload calls the inherited executeQueryListResult and wraps each returned row in a
 * QueryResultRow. listQuery passes strings straight to the same inherited method. Prototype scope
 * gives each Spring lookup its own instance.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.querying.QueryResult;
import com.telmerex.broker.querying.QueryResultRow;
import com.telmerex.broker.querying.criteria.Criteria;
import com.telmerex.broker.querying.filter.ResultFilter;
import com.telmerex.broker.querying.generators.QueryConstructor;
import com.telmerex.broker.querying.sorting.Sorting;
import com.telmerex.storage.dao.QueryDAO;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component ("JPAQueryDAO")
@Scope ("prototype")
public class JPAQueryDAO extends JPABaseDAO implements QueryDAO, com.telmerex.broker.querying.generators.dao.QueryDAO {

    // Sent in place of a result limit or start page when the caller gives none.
    private static final int NO_PARAM = -1;
    private EntityManagerFactory entityManagerFactory;
    private String dialect;
    private String storageId;

    public JPAQueryDAO(String storageId,
                       EntityManagerFactory em,
                       String clazz,
                       String dialect) {
        super(storageId, em, clazz);
        this.entityManagerFactory = em;
        this.dialect = dialect;
        this.storageId = storageId;
    }

    // Leaves dialect unset, so getDialect returns null for instances built this way.
    public JPAQueryDAO(String storageId, EntityManagerFactory em, EntityManager entityManager, String clazz) {
        super(storageId, em, entityManager, clazz);
        this.entityManagerFactory = em;
        this.storageId = storageId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDialect() {
        return dialect;
    }

    @Override
    public <T> List<T> listQuery(String queryString, Map<String, Object> queryParams, int nrResults, int startPage) throws StorageException {
        return executeQueryListResult(queryString, queryParams, nrResults, startPage);
    }

    @Override
    public <T> List<T> listQuery(String queryString, Map<String, Object> queryParams) throws StorageException {
        return executeQueryListResult(queryString, queryParams, NO_PARAM, NO_PARAM);
    }

    @Override
    public EntityManager getEntityManager() {
        // Each call asks the factory for a new EntityManager rather than returning a shared one.
        return entityManagerFactory.createEntityManager();
    }

    @Override
    public String getStorageId() {
        return storageId;
    }

    @Override
    public QueryConstructor generateQuery(String entity, Criteria criteria, Sorting sorting) {
        QueryConstructor query = new QueryConstructor();
        query.addSelectStatement("select item.publicationId, item.itemId, item.itemType");
        query.addFromStatement(" from " + entity + " item");
        // Criteria must not be null; its condition text is placed after where as it stands.
        query.addWhereStatement(" where " + criteria.getCondition());
        query.addQueryParameters(criteria.getParameters());
        if (sorting != null) {
            // A null sorting adds no order clause; for example, a descending sort on itemId
            // appends " order by item.itemId desc".
            query.addOrderStatement(" order by item." + sorting.getProperty() + (sorting.isDescending() ? " desc" : " asc"));
        }
        return query;
    }

    @Override
    public QueryResult executeQuery(QueryConstructor query, ResultFilter filter) {
        QueryResult result = new QueryResult();
        // With no filter, NO_PARAM stands for the result limit; each row is expected as an Object
        // array of the selected columns.
        List<Object[]> rows = executeQueryListResult(query.getQuery(), query.getQueryParameters(), filter == null ? NO_PARAM : filter.getMaxResults());
        for (Object[] row : rows) {
            // Arrays.asList gives a fixed-size list view backed by the row array.
            result.addResultRow(new QueryResultRow(Arrays.asList(row)));
        }
        return result;
    }

    @Override
    public QueryResult executeQuery(String entity, Criteria criteria, Sorting sorting, ResultFilter filter) {
        return executeQuery(generateQuery(entity, criteria, sorting), filter);
    }
}
