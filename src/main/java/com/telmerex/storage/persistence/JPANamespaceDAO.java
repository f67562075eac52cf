package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.Namespace;
import com.telmerex.storage.dao.NamespaceDAO;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * JPA based Namespace DAO
 *
 */
@Component("JPANamespaceDAO")
@Scope(value = "prototype")
public class JPANamespaceDAO extends JPABaseDAO implements NamespaceDAO {
	private static final Logger LOG = LoggerFactory.getLogger(JPANamespaceDAO.class);

	/**
	 * Constructs a new DAO with the given entity manager.
	 *
	 * @param storageId            the ID of the storage.
	 * @param entityManagerFactory the JPA entity manager factory.
	 * @param storageName          the name of the storage.
	 */
	public JPANamespaceDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
		super(storageId, entityManagerFactory, storageName);
	}

	/**
	 * Constructs a new DAO with the given entity manager.
	 *
	 * @param entityManagerFactory the JPA entity manager factory.
	 * @param entityManager        optional JPA entity manager, if this is passed
	 *                             entityManagerFactory will be ignored.
	 * @param storageName          the name of the storage.
	 */
	public JPANamespaceDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager,
			String storageName) {
		super(storageId, entityManagerFactory, entityManager, storageName);
	}

	@Override
	public Namespace findByPrefix(String prefix) throws StorageException {
		// Callers such as store treat a null result as "no namespace with this prefix".
		return (Namespace) executeQuerySingleResult("FROM Namespace ns WHERE ns.prefix = :prefix",
				QueryParamBuilder.useParam("prefix", prefix));
	}

	@Override
	public List<Namespace> findByPrefixStartWith(String prefix) throws StorageException {
		// The argument gets "%" appended, so "ab" becomes "ab%" and matches every prefix starting
		// with "ab"; any % or _ inside the argument keeps its LIKE meaning.
		@SuppressWarnings("unchecked")
		List<Namespace> namespaceList = executeQueryListResult(
				"FROM Namespace ns WHERE ns.prefix like :prefix", QueryParamBuilder.useParam("prefix", prefix + "%"));

		return namespaceList;
	}

	@Override
	public Namespace findByPrimaryKey(int namespaceId) throws StorageException {
		return (Namespace) executeQuerySingleResult("FROM Namespace ns WHERE namespaceId = :namespaceId",
				QueryParamBuilder.useParam("namespaceId", namespaceId));
	}

	@Override
	public void create(Namespace namespace) throws StorageException {
		super.create(namespace);
	}

	@Override
	public void store(Namespace namespace) throws StorageException {
		// Only creates when no namespace with the same prefix exists; an existing one is left
		// untouched, so changed fields need an explicit update call.
		Namespace foundNamespace = findByPrefix(namespace.getPrefix());
		if (foundNamespace == null) {
			create(namespace);
		}
	}

	@Override
	public void update(Namespace namespace) throws StorageException {
		super.update(namespace);
	}

	@Override
	public void remove(int namespaceId) throws StorageException {
		// A missing id is only logged at debug level; no exception is thrown.
		Namespace foundNamespace = findByPrimaryKey(namespaceId);

		if (foundNamespace != null) {
			LOG.debug("Removing namespace from storage.");
			remove(foundNamespace);
		} else {
			LOG.debug("Could not find namespace to remove from storage");
		}
	}
}
