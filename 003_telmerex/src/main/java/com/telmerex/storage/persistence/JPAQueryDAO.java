package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.QueryDAO;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component ("JPAQueryDAO")
@Scope ("prototype")
public class JPAQueryDAO extends JPABaseDAO implements QueryDAO {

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

    public JPAQueryDAO(String storageId, EntityManagerFactory em, EntityManager entityManager, String clazz) {
        super(storageId, em, entityManager, clazz);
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
        return entityManagerFactory.createEntityManager();
    }

    @Override
    public String getStorageId() {
        return storageId;
    }
}
