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
 * JPA class implementation of the XSLTDAO base interface.
 */
@Component("JPAXSLTDAO")
@Scope("prototype")
public class JPAXSLTDAO extends JPABaseDAO implements XSLTDAO {

	private Logger log = LoggerFactory.getLogger(JPAXSLTDAO.class);
	
	/**
	 * Public constructor for the DAO.
	 * @param storageId the storage id.
	 * @param entityManagerFactory the entity manager factory.
	 * @param storageType the storage type.
	 */
	public JPAXSLTDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageType) {
		super(storageId, entityManagerFactory, storageType);
	}
	
	/**
	 * Public constructor for the DAO.
	 * @param storageId the storage id.
	 * @param entityManagerFactory the entity manager factory.
	 * @param entityManager the entity manager to use.
	 * @param storageType the storage type.
	 */
	public JPAXSLTDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, 
			String storageType) {
		super(storageId, entityManagerFactory, entityManager, storageType);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.XSLTDAO#create(com.telmerex.storage.XSLTContent)
	 */
	@Override
	public void create(XSLTContent xslt) throws StorageException {
		super.create(xslt);
	}
	
	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.XSLTDAO#store(com.telmerex.storage.XSLTContent)
	 */
	@Override
	public void store(XSLTContent xslt) throws StorageException {
		// Create or update, keyed on publication id and xslt id. The choice rests on a read made
		// before the write, so a row stored by another writer in between is not seen.
		if (findByPrimaryKey(xslt.getPublicationId(), xslt.getXsltId()) != null) {
			update(xslt);
		} else {
			create(xslt);
		}
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.XSLTDAO#update(com.telmerex.storage.XSLTContent)
	 */
	@Override
	public void update(XSLTContent xslt) throws StorageException {
		super.update(xslt);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.XSLTDAO#remove(int, int)
	 */
	@Override
	public void remove(int publicationId, int xsltId) throws StorageException {
		// Removing an absent xslt is not an error; it is only logged at debug level.
		XSLTContent foundXSLT = findByPrimaryKey(publicationId, xsltId);
		if (foundXSLT != null) {
			log.debug("Removing xslt from storage.");
			remove(foundXSLT);
		} else {
			log.debug("Could not find xslt to remove from storage.");
		}
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.XSLTDAO#findByPrimaryKey(int, int)
	 */
	@Override
	public XSLTContent findByPrimaryKey(int publicationId, int xsltId) throws StorageException {
		// Both key parts are bound. A null result means no xslt with that pair exists, and store
		// and remove rely on that.
		StringBuilder select = new StringBuilder("FROM XSLTContent xslt WHERE ");
		select.append("xslt.publicationId = :publicationId AND xslt.xsltId = :xsltId");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("publicationId", publicationId);
		params.put("xsltId", xsltId);
		return (XSLTContent) executeQuerySingleResult(select.toString(), params);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.XSLTDAO#findAll(int)
	 */
	@Override
	public Collection<XSLTContent> findAll(int publicationId) throws StorageException {
		// No order by is given, so the xslts of the publication come back in no set order.
		StringBuilder select = new StringBuilder("FROM XSLTContent xslt WHERE ");
		select.append("xslt.publicationId = :publicationId");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("publicationId", publicationId);
		return executeQueryListResult(select.toString(), params);
	}

}
