/*
 * Stores XSLTContent entities, each keyed by the pair of publication id and xslt id, using the JPA
 * base class for writes and JPQL queries for lookups. store works as an upsert: it looks the pair
 * up with findByPrimaryKey and picks update or create from the result. Remove by key does the same
 * lookup, deletes only an entity it found and otherwise just logs. findAll returns the XSLTs of a
 * single publication.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.dao.XSLTDAO;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Data Access Object for XSLT objects.
 *
 */
@Component ("JPAXSLTDAO")
@Scope ("prototype")
public class JPAXSLTDAO extends JPABaseDAO implements XSLTDAO
{
    private static final Logger LOG = LoggerFactory.getLogger(JPAXSLTDAO.class);

    public JPAXSLTDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageType)
    {
        super(storageId, entityManagerFactory, storageType);
    }

    public JPAXSLTDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager,
                      String storageType)
    {
        super(storageId, entityManagerFactory, entityManager, storageType);
    }

    @Override
    public void create(XSLTContent xslt) throws StorageException
    {
        super.create(xslt);
    }

    @Override
    public void store(XSLTContent xslt) throws StorageException
    {
        // The lookup and the write are separate calls, so the choice between update and create
        // reflects what was stored at the moment of the lookup.
        if (findByPrimaryKey(xslt.getPublicationId(), xslt.getXsltId()) != null)
        {
            update(xslt);
        }
        else
        {
            // Reached when no row matches both ids. For example, if publication 5 has no xslt 2, a
            // new row is inserted.
            create(xslt);
        }
    }

    @Override
    public void update(XSLTContent xslt) throws StorageException
    {
        super.update(xslt);
    }

    @Override
    public void remove(int publicationId, int xsltId) throws StorageException
    {
        // The managed entity is loaded first because the inherited remove takes an entity, not the
        // two ids.
        XSLTContent foundXSLT = findByPrimaryKey(publicationId, xsltId);
        if (foundXSLT != null)
        {
            LOG.debug("Removing xslt from storage.");
            remove(foundXSLT);
        }
        else
        {
            // A missing pair is not treated as an error; the call returns normally after this log
            // line.
            LOG.debug("Could not find xslt to remove from storage.");
        }
    }

    @Override
    public XSLTContent findByPrimaryKey(int publicationId, int xsltId) throws StorageException
    {
        Map<String, Object> params = new HashMap<>();
        params.put("publicationId", publicationId);
        params.put("xsltId", xsltId);
        // Both ids must match for a row to be selected. The result is cast to XSLTContent, so the
        // query must select that entity.
        return (XSLTContent)executeQuerySingleResult(
                "FROM XSLTContent xslt WHERE xslt.publicationId = :publicationId AND xslt.xsltId = :xsltId", params);
    }

    @Override
    public Collection<XSLTContent> findAll(int publicationId) throws StorageException
    {
        Map<String, Object> params = new HashMap<>();
        params.put("publicationId", publicationId);
        // Only rows with this publication id are included; XSLTs of other publications are left
        // out.
        return executeQueryListResult("FROM XSLTContent xslt WHERE xslt.publicationId = :publicationId", params);
    }
}
