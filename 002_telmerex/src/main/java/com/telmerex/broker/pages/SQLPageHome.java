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
 * Page home that delegates storage operations to the page DAO and offers CLOB helpers.
 */
@Deprecated
public class SQLPageHome implements PageHome
{
	private static Logger log = LoggerFactory.getLogger(SQLPageHome.class);

    /**
     * This is the chunk size for CLOB reads: up to 8192 chars are copied per read call.
     */
    protected final int BUFFER_SIZE = 8192;

    /**
     * Finds all pages for the current publication.<br/>
     * Note: This method will execute in the context of the transaction associated with this thread.
     *
     * @param pubId the publication Id for the your publication of interest
     * @return The found pages, Collection of objects of type com.telmerex.data.CharacterData
     * @throws StorageException if an error occurs while reading from storage
     */
    @Override
    public Collection findAll(int pubId) throws StorageException
    {
        // The DAO is bound to the transaction id held by the current thread, so this read runs
        // within that transaction. The same applies to findByPrimaryKey below.
        PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAOForTransaction(pubId, StorageTypeMapping.PAGE, LocalThreadTransaction.getTransactionId());
        return pageDAO.findAll(pubId);
    }

    /**
     * Finds a page by publication Id and page Id.<br/>
     * Note: This method will execute in the context of the transaction associated with this thread.
     *
     * @param pubId the publication Id of your publication of interest
     * @param pageId the page Id to locate
     * @return The found page objects, specifically an instance of com.telmerex.data.CharacterData
     * @throws StorageException if an error occurs while reading from storage
     */
    @Override
    public CharacterData findByPrimaryKey(int pubId, int pageId) throws StorageException
    {
        PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAOForTransaction(pubId, StorageTypeMapping.PAGE, LocalThreadTransaction.getTransactionId());
        return pageDAO.findByPrimaryKey(pubId, pageId);
    }

    /**
     * Removes a page from storage.
     *
     * @param pubId the id of the publication the page can be found
     * @param pageId the id of the page to be removed
     * @param relativePath pathname relative to the current publication's root directory identifying the page object file to remove
     * @throws StorageException if removal fails due to storage access error
     */
    @Override
    public void remove(int pubId, int pageId, String relativePath) throws StorageException
    {
        // Unlike the finders, remove, create and update obtain a DAO without the thread's
        // transaction id.
        PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(pubId, StorageTypeMapping.PAGE);
        pageDAO.remove(pubId, pageId, relativePath);
    }

    /**
     * Creates a page object in storage.
     *
     * @param characterData the page to be created
     * @param relativePath pathname relative to the current publication's root directory to create the page in
     * @throws StorageException if an error occurs while writing to storage or within the storage layer
     */
    @Override
    public void create(CharacterData characterData, String relativePath) throws StorageException
    {
        PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(characterData.getPublicationId(), StorageTypeMapping.PAGE);
        pageDAO.create(characterData, relativePath);
    }

    /**
     * Updates an individual page.
     *
     * @param characterData the page to be changed
     * @param originalRelativePath current pathname relative to the publication's root directory identifying the page object file to update
     * @param newRelativePath new pathname relative to the publication's root directory to create the page object file in
     * @throws StorageException if an error occurs while writing to storage or within the storage layer
     */
    @Override
    public void update(CharacterData characterData, String originalRelativePath, String newRelativePath) throws StorageException
    {
        PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(characterData.getPublicationId(), StorageTypeMapping.PAGE);
        pageDAO.update(characterData, originalRelativePath, newRelativePath);
    }

    /**
     * Reads a character column fully into a String. A null stream, as JDBC returns for SQL NULL,
     * yields the empty string rather than null. A read IOException is rethrown as SQLException,
     * and only its text is kept. Errors while closing are only logged.
     */
    protected String getClobContent(ResultSet rs, String col) throws SQLException
        {
                Reader clobReader = rs.getCharacterStream(col);
            StringWriter string = new StringWriter();

                try {
                        char[] charBuffer = new char[BUFFER_SIZE];
                        int charRead = 0;
                        if (clobReader != null) {
                                // read returns -1 at the end, and only the first charRead chars of
                                // the buffer are valid. A short read of 100 chars therefore writes
                                // just those 100.
                                while ((charRead = clobReader.read(charBuffer)) != -1) {
                                        string.write(charBuffer, 0, charRead);
                                }

                        }
                } catch (IOException ioe) {
                        log.error("Error reading CLOB from a page content column");
                        throw new SQLException("Error reading CLOB from a page content column: " + ioe.toString());
                } finally {
                        try {
                                // Closing a StringWriter has no effect, so toString below still
                                // returns the collected text.
                                string.close();

                                if (clobReader != null)
                                        clobReader.close();
                        } catch (IOException ioe) {
                                log.error("Error closing a stream", ioe);
                        }
                }

                return string.toString();
        }


        /**
         * Set the provided content upon the provided PreparedStatement at the position of the provided index
         * @param statement the statement to set the content upon
         * @param index the index in the statement to set the content
         * @param content the String to convert to a character stream and set upon the PreparedStatement
         * @throws SQLException if there was a problem applying the content as a character stream upon the PreparedStatement
        */

        protected void setClobContent(PreparedStatement statement, int index, String content) throws SQLException
        {
                // An empty string is replaced by a single space
                if (content.equals("")) {
                        content = " ";
                }

                // content must be non-null, because the empty check above calls equals on it. The
                // length passed is the char count of the string that is actually sent, e.g. 1 for
                // the substituted space.
                StringReader stringReader = new StringReader(content);
                statement.setCharacterStream(index,stringReader,content.length());
        }
}
