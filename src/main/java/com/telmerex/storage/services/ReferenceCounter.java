package com.telmerex.storage.services;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.references.Reference;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.storage.ReferenceEntry;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ReferenceEntryDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.util.TCDURI;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The reference counter service provides functionality for determining if an item can be un-deployed from a target, and
 * if is not, which are the items that this one references and which (current) published items reference this one.
 *
 */
public class ReferenceCounter
{
    private static final Logger LOG = LoggerFactory.getLogger(ReferenceCounter.class);

    private static ReferenceCounter instance;

    private ReferenceCounter()
    {
    }

    /**
     * @return Singleton instance of Reference counter
     */
    public static synchronized ReferenceCounter getInstance()
    {
        // Lazily created singleton. getInstance is synchronized, so concurrent first calls still
        // create a single instance.
        if (instance == null)
        {
            instance = new ReferenceCounter();
        }
        return instance;
    }

    /**
     * Returns the {@link com.telmerex.storage.ReferenceEntry}s that are related to the left side of the relationship only (referenced URI).
     *
     * @param uri - the uri for which current references are requested
     * @return Current dependencies
     */
    public Set<TCDURI> currentReferences(TCDURI uri) throws StorageException
    {
        return currentReferences(uri, null);
    }

    /**
     * Returns the {@link com.telmerex.storage.ReferenceEntry}s that are related to the left side of the relationship only (referenced URI).
     *
     * @param uri           - the uri for which current references are requested
     * @param transactionId - to pass to the dao
     * @return Current dependencies
     */
    public Set<TCDURI> currentReferences(TCDURI uri, String transactionId) throws StorageException
    {
        // Finds entries whose referencing URI is this item and returns their referenced URIs, that
        // is, what this item points to. The DAO is chosen by the item's publication id and the
        // transaction id, which may be null.
        Set<TCDURI> result = new HashSet<>();
        ReferenceEntryDAO referenceEntryDAO =
                (ReferenceEntryDAO)StorageManagerFactory.getDAOForTransaction(uri.getPublicationId(), StorageTypeMapping.REFERENCE_ENTRY,
                                                                              transactionId);
        List<ReferenceEntry> current = referenceEntryDAO.findByReferencingURI(uri.toString());
        String referencedURI = null;
        for (ReferenceEntry refEntry : current)
        {
            try
            {
                referencedURI = refEntry.getReferencedURI();
                // The stored value is trimmed before parsing. An unparsable URI is logged and
                // skipped, so the result may hold fewer URIs than there are entries. Duplicates
                // collapse in the set.
                result.add(new TCDURI(referencedURI.trim()));
            }
            catch (ParseException pe)
            {
                LOG.error("Invalid referenced TCDURI found [" + referencedURI + "] for item " + uri, pe);
            }
        }
        return result;
    }

    /**
     * Returns the {@link com.telmerex.storage.ReferenceEntry}s that are related to the right side of the relationship only (referencing URI).
     *
     * @param uri - the uri for which current references are requested
     * @return Current dependencies
     */
    public Set<TCDURI> currentReferencingTo(TCDURI uri) throws StorageException
    {
        return currentReferencingTo(uri, null);
    }

    /**
     * Returns the {@link com.telmerex.storage.ReferenceEntry}s that are related to the right side of the relationship only (referencing URI).
     *
     * @param uri           - the uri for which current references are requested
     * @param transactionId - to pass to the dao
     * @return Current dependencies
     */
    public Set<TCDURI> currentReferencingTo(TCDURI uri, String transactionId) throws StorageException
    {
        // Reverse direction: finds entries whose referenced URI is this item and returns the
        // referencing items. Values are parsed without trimming; unparsable ones are logged and
        // skipped.
        Set<TCDURI> result = new HashSet<>();
        ReferenceEntryDAO referenceEntryDAO =
                (ReferenceEntryDAO)StorageManagerFactory.getDAOForTransaction(uri.getPublicationId(), StorageTypeMapping.REFERENCE_ENTRY,
                                                                              transactionId);
        List<ReferenceEntry> current = referenceEntryDAO.findByReferencedURI(uri.toString());
        String referencingURI = null;
        for (ReferenceEntry refEntry : current)
        {
            try
            {
                referencingURI = refEntry.getReferencingURI();
                result.add(new TCDURI(referencingURI));
            }
            catch (ParseException pe)
            {
                LOG.error("Invalid referenced TCDURI found [" + referencingURI + "] for item " + uri, pe);
            }
        }
        return result;
    }

    /**
     * Replaces the current references for a given source item with a new set of references.
     * Only the references that are related to that source item are acted upon - references from other sources are left intact.
     *
     * @param itemURI    - the source item
     * @param references - the new set of references for that item
     */
    public void replaceReferences(TCDURI itemURI, Set<TCDURI> references) throws StorageException
    {
        replaceReferences(itemURI, references, null);
    }

    /**
     * Replaces the current references for a given source item with a new set of references.
     * Only the references that are related to that source item are acted upon - references from other sources are left intact.
     *
     * @param itemURI       - the source item
     * @param references    - the new set of references for that item
     * @param transactionId - to pass to the dao
     */
    public void replaceReferences(TCDURI itemURI, Set<TCDURI> references, String transactionId) throws StorageException
    {
        // Computes a difference against the stored entries. Example: stored {A, B} and new {B, C}
        // give C created, B kept untouched and A removed.
        ReferenceEntry reference;
        ReferenceEntryDAO referenceEntryDAO =
                (ReferenceEntryDAO)StorageManagerFactory.getDAOForTransaction(itemURI.getPublicationId(), StorageTypeMapping.REFERENCE_ENTRY,
                                                                              transactionId);

        TCDURI target;
        Iterator<TCDURI> newReferences = references.iterator();
        Iterator<ReferenceEntry> currentReferencesIter;
        // Copied into a HashSet so matched entries can be struck off. What remains after the first
        // loop are the entries no longer wanted. Matching uses ReferenceEntry equality.
        Set<ReferenceEntry> currentReferences =
                new HashSet<ReferenceEntry>(referenceEntryDAO.findByReferencingURI(itemURI.toString()));
        String orphan;

        while (newReferences.hasNext())
        {
            // If not already there, add it to the db
            target = newReferences.next();
            reference = new ReferenceEntry();
            reference.setPublicationId(itemURI.getPublicationId());
            reference.setReferencedURI(target.toString());
            reference.setReferencingURI(itemURI.toString());
            // A match is dropped from the working set so it is neither recreated nor deleted.
            if (currentReferences.contains(reference))
            {
                currentReferences.remove(reference);
            }
            else
            {
                referenceEntryDAO.create(reference);
            }
        }
        currentReferencesIter = currentReferences.iterator();
        while (currentReferencesIter.hasNext())
        {
            ReferenceEntry refEntry = currentReferencesIter.next();
            // remove returns the URI of an item left without references, or null. Such an item is
            // undeployed at once. A parse failure is logged and the loop continues.
            orphan = referenceEntryDAO.remove(refEntry);
            if (orphan != null)
            {
                try
                {
                    cleanup(new TCDURI(orphan));
                }
                catch (ParseException pe)
                {
                    LOG.error("Unable to cleanup orphan references", pe);
                }
            }
        }
    }

    /**
     * Removes a reference between the two items, if it exists.
     * If the left side item has no more dependencies, it will be undeployed from the target specific by the right side item publication id.
     *
     * @param from - the item from which the reference originates
     * @param to   - the item to which the reference points.
     */
    public void removeReference(TCDURI from, TCDURI to) throws StorageException
    {
        removeReference(from, to, null);
    }

    /**
     * Removes a reference between the two items, if it exists.
     * If the left side item has no more dependencies, it will be undeployed from the target specific by the right side item publication id.
     *
     * @param from          - the item from which the reference originates
     * @param to            - the item to which the reference points.
     * @param transactionId - to pass to the dao
     */
    public void removeReference(TCDURI from, TCDURI to, String transactionId) throws StorageException
    {
        // A NULL_URI at either end makes this a no-op. The DAO comes from the referencing item's
        // publication. The Reference is built with the target URI first.
        String orphan = null;
        Reference reference;
        ReferenceEntryDAO referenceEntryDAO;

        if (TCDURI.NULL_URI.equals(from) || TCDURI.NULL_URI.equals(to))
        {
            return;
        }
        reference = new Reference(to.toString(), from.toString());
        LOG.debug("Removing " + reference);
        referenceEntryDAO =
                (ReferenceEntryDAO)StorageManagerFactory.getDAOForTransaction(from.getPublicationId(), StorageTypeMapping.REFERENCE_ENTRY,
                                                                              transactionId);
        try
        {
            // An orphaned item is undeployed. An unparsable orphan URI is logged and not rethrown,
            // while a StorageException from undeploy propagates.
            orphan = referenceEntryDAO.remove(MapperFactory.mapReferenceInstance(from.getPublicationId(), reference));
            if (orphan != null)
            {
                cleanup(new TCDURI(orphan));
            }
        }
        catch (ParseException pe)
        {
            LOG.error("Could not parse orphan URI [" + orphan + "] when removing reference " + reference, pe);
        }
    }

    /**
     * Removes the {@link com.telmerex.storage.ReferenceEntry}s referencing and referenced by a given TCDURI.
     * Items left orphaned by this are undeployed.
     *
     * @param uri TCDURI for which reference entries are removed
     */
    public void removeReferences(TCDURI uri) throws StorageException
    {
        removeReferences(uri, null);
    }

    /**
     * Removes the {@link com.telmerex.storage.ReferenceEntry}s referencing and referenced by a given TCDURI.
     * Items left orphaned by this are undeployed.
     *
     * @param uri           TCDURI for which reference entries are removed
     * @param transactionId - to pass to the dao
     */
    public void removeReferences(TCDURI uri, String transactionId) throws StorageException
    {
        // A NULL_URI is a no-op. Outgoing entries are removed and their orphans undeployed before
        // incoming entries are processed.
        List<String> orphans;
        ReferenceEntryDAO referenceEntryDAO;

        if (TCDURI.NULL_URI.equals(uri))
        {
            return;
        }
        LOG.debug("Removing references for " + uri);
        referenceEntryDAO =
                (ReferenceEntryDAO)StorageManagerFactory.getDAOForTransaction(uri.getPublicationId(), StorageTypeMapping.REFERENCE_ENTRY,
                                                                              transactionId);
        orphans = referenceEntryDAO.removeReferencingURI(uri.toString());
        cleanup(orphans);

        orphans = referenceEntryDAO.removeReferencedURI(uri.toString());
        cleanup(orphans);
    }

    /**
     * Creates a new reference between the two items
     *
     * @param from - the referencing item
     * @param to   - the referenced item
     */
    public void addReference(TCDURI from, TCDURI to) throws StorageException
    {
        addReference(from, to, null);
    }

    /**
     * Creates a new reference between the two items
     *
     * @param from          - the referencing item
     * @param to            - the referenced item
     * @param transactionId - to pass to the dao
     */
    public void addReference(TCDURI from, TCDURI to, String transactionId) throws StorageException
    {
        // A NULL_URI at either end makes this a no-op. The entry is mapped for, and stored under,
        // the referencing item's publication.
        Reference reference;
        ReferenceEntryDAO referenceEntryDAO;

        if (TCDURI.NULL_URI.equals(from) || TCDURI.NULL_URI.equals(to))
        {
            return;
        }
        reference = new Reference(to.toString(), from.toString());
        LOG.debug("Adding reference {}", reference);
        referenceEntryDAO =
                (ReferenceEntryDAO)StorageManagerFactory.getDAOForTransaction(from.getPublicationId(), StorageTypeMapping.REFERENCE_ENTRY,
                                                                              transactionId);
        referenceEntryDAO.create(MapperFactory.mapReferenceInstance(from.getPublicationId(), reference));
    }

    /**
     * Undeploys an orphaned item; exceptions from the deployment handler propagate.
     */
    private void cleanup(TCDURI itemURI) throws StorageException
    {
        DeploymentHandler.undeploy(itemURI);
    }

    private void cleanup(List<String> orphans) throws StorageException
    {
        // Each unparsable URI is logged and skipped, so the remaining orphans are still
        // undeployed.
        for (String orphan : orphans)
        {
            try
            {
                cleanup(new TCDURI(orphan));
            }
            catch (ParseException pe)
            {
                LOG.error("Could not parse orphan URI [" + orphan + "] when cleaning up references.", pe);
            }
        }
    }
}
