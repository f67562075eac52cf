/*
 * Persists XSLT content records keyed by namespace, publication id and xslt id, and delegates the
 * actual create, update and remove to the base DAO. store first looks the record up by its key and
 * updates it if found, otherwise it creates it. remove also loads the entity first, so a missing
 * record is only logged.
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
 * JPA implementation of the XSLTDAO, provides the ability to store, update find and delete XSLTs.
 */
@Component("JPAXSLTDAO")
@Scope("prototype")
public class JPAXSLTDAO extends JPABaseDAO implements XSLTDAO {

    private static final Logger LOG = LoggerFactory.getLogger(JPAXSLTDAO.class);

    public JPAXSLTDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageType) {
        super(storageId, entityManagerFactory, storageType);
    }

    public JPAXSLTDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, 
            String storageType) {
        super(storageId, entityManagerFactory, entityManager, storageType);
    }

    /**
     * 
     * @see com.telmerex.storage.dao.XSLTDAO#create(com.telmerex.storage.XSLTContent)
     */
    @Override
    public void create(XSLTContent xslt) throws StorageException {
    	super.create(xslt);
    }
    
    /**
     * 
     * @see com.telmerex.storage.dao.XSLTDAO#store(com.telmerex.storage.XSLTContent)
     */
    @Override
    public void store(XSLTContent xslt) throws StorageException {
        // The existence check uses the current namespace too, so a record with the same ids in
        // another namespace counts as absent and a new one is created.
        if (this.findByPrimaryKey(xslt.getPublicationId(), xslt.getXsltId()) != null) {
            this.update(xslt);
        } else {
            this.create(xslt);
        }
    }

    /**
     * 
     * @see com.telmerex.storage.dao.XSLTDAO#update(com.telmerex.storage.XSLTContent)
     */
    @Override
    public void update(XSLTContent xslt) throws StorageException {
    	super.update(xslt);
    }

    /**
     * 
     * @see com.telmerex.storage.dao.XSLTDAO#remove(int, int)
     */
    @Override
    public void remove(int publicationId, int xsltId) throws StorageException {
        // The entity is loaded first because the base remove takes the entity rather than its key.
        XSLTContent foundXSLT = this.findByPrimaryKey(publicationId, xsltId);
        if (foundXSLT != null) {
            LOG.debug("Removing xslt from storage.");
            this.remove(foundXSLT);
        } else {
            LOG.debug("Could not find xslt to remove from storage.");
        }
    }

    /**
     * 
     * @see com.telmerex.storage.dao.XSLTDAO#findByPrimaryKey(int, int)
     */
    @Override
    public XSLTContent findByPrimaryKey(int publicationId, int xsltId) throws StorageException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("namespaceId", this.getNamespaceId());
        params.put("publicationId", publicationId);
        params.put("xsltId", xsltId);

        // All three key parts are bound, so at most the record with this namespace, publication
        // and xslt id is meant to match.
        return (XSLTContent) executeQuerySingleResult(
                "FROM XSLTContent xslt WHERE xslt.namespaceId = :namespaceId AND xslt.publicationId = :publicationId AND xslt.xsltId = :xsltId", params);
    }

    /**
     * 
     * @see com.telmerex.storage.dao.XSLTDAO#findAll(int)
     */
    @SuppressWarnings("unchecked")
    @Override
    public Collection<XSLTContent> findAll(int publicationId) throws StorageException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("namespaceId", this.getNamespaceId());
        params.put("publicationId", publicationId);

        // Returns every XSLT of the publication in the current namespace, with no ORDER BY.
        return executeQueryListResult(
                "FROM XSLTContent xslt WHERE xslt.namespaceId = :namespaceId AND xslt.publicationId = :publicationId", params);
    }

}
