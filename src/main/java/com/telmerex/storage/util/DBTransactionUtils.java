package com.telmerex.storage.util;

import com.telmerex.broker.StorageException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.hibernate.Session;

/**
 * Helpers for changing the JDBC settings of the connection behind a JPA entity manager.
 */
public class DBTransactionUtils {
	/**
	 * Sets the transaction level to be used when persisting data.
	 * 
	 * @param entityManager Entity manager that currently holds the session to be modified.
	 * @param isolationLevel Level of isolation requested. See Connection.TRANSACTION_ constants.
	 * @throws StorageException if the isolation level cannot be set on the connection
	 */
	public static void setTransactionIsolationLevel(EntityManager entityManager, int isolationLevel) throws StorageException {
		Session session = (Session) entityManager.getDelegate();
		// The work returns the session's own JDBC connection, so the isolation level is set on the
		// connection the session is using.
		Connection connection = session.doReturningWork(c -> c);
		
		try {
			connection.setTransactionIsolation(isolationLevel);
		} catch (SQLException e) {
			// The SQLException is wrapped so callers deal with one storage exception type.
			throw new StorageException(e);
		}	
	}
}
