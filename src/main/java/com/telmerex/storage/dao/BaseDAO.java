package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.namespace.NamespaceLoader;

/**
 * Base interface for DAOs.
 */
public interface BaseDAO
{
	/**
	 * Returns the binding name
	 *
	 * @return the binding name
	 */
	String getBindingName();

	/**
	 * returns Storage Id object
	 * @return Storage Id object
	 */
	String getStorageId();

	/**
	 * Returns the type mapping.
	 *
	 * @return the type mapping
	 */
	String getTypeMapping();

	/**
	 * Returns the storage type.
	 *
	 * @return the storage type
	 */
	String getStorageType();

	/**
	 * Returns the namespace ID provided by the namespace loader.
	 *
	 * @return The namespace ID.
	 * @throws StorageException
	 *             thrown in case of an error
	 */
	default int getNamespaceId() throws StorageException {
		// Every implementation that keeps this default reports the namespace id held by the
		// NamespaceLoader singleton, not a per-DAO value.
		return NamespaceLoader.getInstance().getNamespaceId();
	}
}
