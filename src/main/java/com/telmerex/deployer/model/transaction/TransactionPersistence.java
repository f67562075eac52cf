package com.telmerex.deployer.model.transaction;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.util.FileUtils;
import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionPersistence
{
    private final static Logger LOG = LoggerFactory.getLogger(TransactionPersistence.class);

    /**
     * Persists the transaction log in a file in the persistence folder.
     * Will overwrite existing transaction records.
     *
     * @param transaction The transaction to persist
     * @param persistenceFolder The folder to use for persistence
     */
    public static void persist(final TransactionLog transaction, final File persistenceFolder) throws ProcessingException
    {
        LOG.info("Persisting deployment transaction information: " + transaction.getTransactionId());
        // The name must match the one load and remove build for the same id, or the record is
        // orphaned.
        final String transactionFileName = URIUtils.createFileSafeName(transaction.getTransactionId()) + ".state";
        final File stateFile = new File(persistenceFolder, transactionFileName);
        // The folder has to exist before the stream is opened, otherwise opening fails.
        persistenceFolder.mkdirs();
        // Runs before writeObject so whatever it prepares in the folder is in place when the
        // object is written.
        transaction.prepareForSerialization(persistenceFolder);
        // FileOutputStream truncates an existing file, which is why an earlier record is
        // overwritten.
        try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(stateFile));
                ObjectOutputStream objectOut = new ObjectOutputStream(output)
        )
        {
            objectOut.writeObject(transaction);
        }
        catch (IOException e)
        {
            throw new ProcessingException("Unable to persist Transaction: " + transaction.getTransactionId(), e);
        }
    }

    /**
     * Loads a saved transaction log
     *
     * @param transactionId The ID of the transaction to load
     * @param persistenceFolder The folder containing the persisted transaction
     */
    public static TransactionLog load(final TCMURI transactionId, final File persistenceFolder) throws ProcessingException
    {
        LOG.info("Loading deployment transaction information: " + transactionId);
        final String transactionFileName = URIUtils.createFileSafeName(transactionId) + ".state";
        File persistedTransactionFile = new File(persistenceFolder, transactionFileName);
        // A missing record becomes a ProcessingException with the id, not a wrapped
        // FileNotFoundException.
        if (!persistedTransactionFile.exists())
        {
            throw new ProcessingException("Could not find the Transaction record for: " + transactionId);
        }
        try(FileInputStream input = new FileInputStream(persistedTransactionFile);
            ObjectInputStream objectIn = new ObjectInputStream(input)
        )
        {
            // A file holding another type fails this cast with an unchecked ClassCastException,
            // which is not wrapped.
            return (TransactionLog) objectIn.readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new ProcessingException("Unable to read Transaction: " + transactionId, e);
        }
    }

    /**
     * Removes the transaction
     *
     * @param transactionId The ID of the transaction to remove
     * @param persistenceFolder The folder containing the persisted transaction
     */
    public static void remove(final TCMURI transactionId, final File persistenceFolder)
    {
        // The string form must produce the same file-safe name as the TCMURI overload used by
        // persist and load.
        remove(transactionId.toString(), persistenceFolder);
    }

    /**
     * Removes the transaction
     *
     * @param transactionId The ID of the transaction to remove
     * @param persistenceFolder The folder containing the persisted transaction
     */
    public static void remove(final String transactionId, final File persistenceFolder)
    {
        LOG.info("Removing deployment transaction information: " + transactionId);
        final String fileSafeTransactionName = URIUtils.createFileSafeName(transactionId);
        final String transactionFileName = fileSafeTransactionName + ".state";
        File persistedTransactionFile = new File(persistenceFolder, transactionFileName);
        // Content for a transaction lives in a folder with the same file-safe name, without the
        // ".state" suffix.
        File contentTransactionFolder = new File(persistenceFolder, fileSafeTransactionName);

        // The result is ignored, so removing a transaction with no record is not an error.
        persistedTransactionFile.delete();
        if (contentTransactionFolder.exists())
        {
            try
            {
                FileUtils.removeFolder(contentTransactionFolder);
            }
            catch (IOException e)
            {
                // Failures are only logged; remove never throws a checked exception.
                LOG.error("Error removing transaction content folder: " + contentTransactionFolder.getAbsolutePath(), e);
            }
        }
    }
}
