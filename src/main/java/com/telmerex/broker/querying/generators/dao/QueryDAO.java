package com.telmerex.broker.querying.generators.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.querying.QueryResult;
import com.telmerex.broker.querying.criteria.Criteria;
import com.telmerex.broker.querying.filter.ResultFilter;
import com.telmerex.broker.querying.generators.QueryConstructor;
import com.telmerex.broker.querying.sorting.Sorting;
import com.telmerex.storage.dao.BaseDAO;

/**
 * Runs broker queries: finds the items of a kind of item metadata that meet criteria, in an order.
 */
public interface QueryDAO extends BaseDAO {

    /**
     * @param entity the kind of item metadata to find, by its entity name (ItemMeta, PageMeta, ComponentMeta, ...)
     * @param criteria what the items must meet
     * @param sorting their order, or null
     * @return the query
     */
    QueryConstructor generateQuery(String entity, Criteria criteria, Sorting sorting) throws StorageException;

    /**
     * @param filter limits the rows, or null
     * @return a row of publication id, item id and item type for each item the query finds
     */
    QueryResult executeQuery(QueryConstructor query, ResultFilter filter) throws StorageException;

    /**
     * Generates the query and runs it.
     */
    QueryResult executeQuery(String entity, Criteria criteria, Sorting sorting, ResultFilter filter) throws StorageException;
}
