/*
 * Page store that forwards create, find, update and remove to the page DAO from
 * StorageManagerFactory. Reads are bound to the current thread's transaction id and writes are
 * not. Two protected helpers let subclasses read and write large text columns as character
 * streams: getClobContent builds a String from a result column, and setClobContent binds a String
 * to a statement parameter.
 */
package com.telmerex.broker.pages;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.PageDAO;
import com.telmerex.storage.services.LocalThreadTransaction;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * SQL-based implementation of PageHome.
 *
 *@deprecated
 */
@Deprecated
public class SQLPageHome implements PageHome
{
    private static Logger log = LoggerFactory.getLogger(SQLPageHome.class);
    
	/**
	 * Number of chars copied per read in getClobContent.
	 */
	protected final int BUFFER_SIZE = 8192;
	
	public void create(CharacterData characterData, String relativeBasePath) throws StorageException
	{
		PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(characterData.getPublicationId(),
				StorageTypeMapping.PAGE);
		
		pageDAO.create(characterData, relativeBasePath);
	}
	
	public Collection findAll(int publicationId) throws StorageException 
	{
		// Reads get their DAO through the transaction id stored for the current thread, while
		// create, update and remove use plain getDAO.
		PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAOForTransaction(publicationId,
				StorageTypeMapping.PAGE, LocalThreadTransaction.getTransactionId());
		
		Collection loadedPages = pageDAO.findAll(publicationId);
		return loadedPages;
	}

	public CharacterData findByPrimaryKey(int publicationId, int pageID) throws StorageException 
	{
		PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAOForTransaction(publicationId,
				StorageTypeMapping.PAGE, LocalThreadTransaction.getTransactionId());
		
		CharacterData loadedPage = pageDAO.findByPrimaryKey(publicationId, pageID);
		return loadedPage;

	}

	public void remove(int publicationId, int pageID, String relativeBasePath) throws StorageException 
	{
		PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(publicationId,
				StorageTypeMapping.PAGE);
		pageDAO.remove(publicationId, pageID, relativeBasePath);
	}

	public void update(CharacterData characterData,
			String originalRelativeBasePath, String newRelativeBasePath) throws StorageException 
	{
		PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(characterData.getPublicationId(),
				StorageTypeMapping.PAGE);
		pageDAO.update(characterData, originalRelativeBasePath, newRelativeBasePath);
	}

	protected String getClobContent(ResultSet rs, String column) throws SQLException
	{
		// If the column is SQL NULL the reader is null, nothing is copied, and the method returns
		// an empty string.
		Reader input = rs.getCharacterStream(column);
		StringWriter output = new StringWriter();
			
		try
		{
			char[] buffer = new char[BUFFER_SIZE];
			int numRead = 0;
			if (input != null)
			{
				// Copies in chunks of up to 8192 chars until read returns -1. For example, 20000
				// chars arrive as 8192, 8192 and 3616.
				while ((numRead = input.read(buffer)) != -1)
				{
					output.write(buffer, 0, numRead);
				}
			}
		}
		catch (IOException e)
		{
			log.error("Error reading CLOB from a page content column");
			// Only the IOException's text goes into the SQLException message, and the exception
			// itself is not attached as a cause.
			throw new SQLException("Error reading CLOB from a page content column: " + e.toString());
		}
		finally
		{
			// Close failures are logged and not thrown, so a fully read value is still returned.
			try
			{
				output.close();
				if (input != null)
				{
					input.close();
				}
			}
			catch (IOException e)
			{
				log.error("Error closing a stream", e);
			}
		}
		// A StringWriter keeps its contents after close, so the text read above is still available
		// here.
		return output.toString();
	}
	
	protected void setClobContent(PreparedStatement statement, int paramIndex, String content) throws SQLException
	{
		// content must be non-null because equals is called on it. An empty string is bound as a
		// single space.
		if (content.equals(""))
		{
			content = " ";
		}
		
	    // The length passed is the char count after that substitution, so empty input is bound
	    // with length 1.
	    statement.setCharacterStream(paramIndex, new StringReader(content), content.length());
	}
	}
