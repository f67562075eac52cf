/*
 * Reads and writes extension data entities through JPQL on the base JPA DAO. It selects by
 * publication id, by publication id plus exact object key, or by publication id plus an object key
 * prefix. Writes go through the base create and remove. Remove first reloads the stored entity by
 * its key and removes that instance, not the argument. Registered as a prototype-scoped Spring
 * component, so each lookup of the bean yields a new instance.
 */
package com.telmerex.storage.persistence.undo;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.undo.ExtensionDataDAO;
import com.telmerex.storage.model.undo.ExtensionData;
import com.telmerex.storage.persistence.JPABaseDAO;
import com.telmerex.storage.persistence.QueryParamBuilder;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Manages extension data persistency.
 */
@Component("JPAExtensionDataDAO")
@Scope("prototype")
public class JPAExtensionDataDAO extends JPABaseDAO implements ExtensionDataDAO
{
	private static final Logger LOG = LoggerFactory.getLogger(JPAExtensionDataDAO.class);

	/**
	 * The two constructors differ only in whether an EntityManager is supplied; both pass the
	 * storage id and persistence unit name to the base class unchanged.
	 */
	public JPAExtensionDataDAO(final String storageId, final EntityManagerFactory entityManagerFactory,
	                           final String persistenceUnitName)
	{
		super(storageId, entityManagerFactory, persistenceUnitName);
	}

	public JPAExtensionDataDAO(final String storageId, final EntityManagerFactory entityManagerFactory,
	                           final EntityManager entityManager, final String persistenceUnitName)
	{
		super(storageId, entityManagerFactory, entityManager, persistenceUnitName);
	}

	@Override
	public ExtensionData store(final ExtensionData extensionData) throws StorageException
	{
		LOG.debug("Storing ExtensionData: {}", extensionData);
		// Delegates to the base create and casts the result back, which relies on create returning
		// the entity type it was given.
		return (ExtensionData) super.create(extensionData);
	}

	@Override
	public ExtensionData findByPrimaryKey(final int publicationId, final String objectKey) throws StorageException
	{
		LOG.debug("Retrieving ExtensionData by publicationId: {}, objectKey: {}.", publicationId, objectKey);
		final String queryString =
				"from ExtensionData ed where ed.publicationId=:publicationId and ed.objectKey=:objectKey";
		// Both values are bound as named parameters, not concatenated into the query, so object
		// keys containing quotes need no escaping.
		final Map<String, Object> queryParams = QueryParamBuilder.useParam("publicationId", publicationId)
				.andParam("objectKey", objectKey);
		// Publication id and object key together identify one entity here, so a single result is
		// requested.
		return (ExtensionData) executeQuerySingleResult(queryString, queryParams);
	}

	@Override
	public List<ExtensionData> findByPublication(final int publicationId) throws StorageException
	{
		final String queryString = "from ExtensionData ed where ed.publicationId=:publicationId";

		Map<String, Object> queryParams = QueryParamBuilder.useParam("publicationId", publicationId);
		return executeQueryListResult(queryString, queryParams);
	}

	@Override
	public List<ExtensionData> findByPublicationAndObjectType(final int publicationId, final String objectType)
			throws StorageException
	{
		final String queryString =
				"from ExtensionData ed where ed.publicationId=:publicationId and ed.objectKey like :objectType";

		// Appending % turns the type into a prefix match on objectKey: type "page" matches the
		// keys "page1" and "page_x". Any % or _ inside objectType also acts as a LIKE wildcard,
		// and a null type becomes the pattern "null%".
		Map<String, Object> queryParams =
				QueryParamBuilder.useParam("publicationId", publicationId).andParam("objectType", objectType + "%");
		return executeQueryListResult(queryString, queryParams);
	}

	@Override
	public void remove(final ExtensionData extensionData) throws StorageException
	{
		LOG.debug("Removing ExtensionData: {}.", extensionData);

		// A null argument is logged and ignored rather than thrown.
		if (extensionData != null)
		{
			// The stored row is found by key and that instance is removed, so only the argument's
			// publication id and object key matter. If no row matches, nothing is removed.
			ExtensionData existingExtensionData =
					findByPrimaryKey(extensionData.getPublicationId(), extensionData.getObjectKey());
			if (existingExtensionData != null)
			{
				super.remove(existingExtensionData);
			}
		}
		else
		{
			LOG.error("Null entity was provided to be removed!");
		}
	}
}
