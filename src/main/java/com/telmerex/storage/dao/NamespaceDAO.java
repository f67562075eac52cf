/*
 * Declares storage for namespaces, found by exact prefix, by prefix start or by id, with no
 * annotations on any method.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.Namespace;

import java.util.List;

/**
 * DAO interface for Namespaces.
 */
public interface NamespaceDAO extends BaseDAO
{
	Namespace findByPrefix(String nsPrefix) throws StorageException;

	List<Namespace> findByPrefixStartWith(String nsPrefix) throws StorageException;

	Namespace findByPrimaryKey(int namespaceId) throws StorageException;

	/**
	 * create, store and update all take a whole Namespace object.
	 */
	void create(Namespace namespace) throws StorageException;

	void store(Namespace namespace) throws StorageException;

	void update(Namespace namespace) throws StorageException;

	void remove(int namespaceId) throws StorageException;
}
