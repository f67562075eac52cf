/*
 * Maintains directed links between items, stored as ReferenceEntry rows through a
 * ReferenceEntryDAO chosen by the item's publication id and an optional transaction id. Every
 * public operation has an overload without a transaction id that passes null. Queries read links
 * in either direction, and the write operations add, remove or replace them. When the DAO's remove
 * reports an orphan URI string, that item is passed to DeploymentHandler.undeploy. The single
 * instance is created lazily by getInstance and holds no state of its own.
 */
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

public class ReferenceCounter {

    private static ReferenceCounter instance;

    private static Logger log = LoggerFactory.getLogger(ReferenceCounter.class);

    private ReferenceCounter() {

    }

    /**
     * Synchronized so two threads calling it at the same time cannot each create an instance.
     */
    public synchronized static ReferenceCounter getInstance() {
        if (instance == null) {
            instance = new ReferenceCounter();
        }
        return instance;
    }

    public Set<TCDURI> currentReferences(TCDURI uri) throws StorageException {
        return currentReferences(uri, null);
    }

    /**
     * Returns the outgoing links of uri: the referenced URIs of entries whose referencing URI is
     * uri, looked up in uri's publication only. Entries whose referenced URI fails to parse are
     * logged and skipped, and equal URIs collapse in the set, so the result can be smaller than
     * the entry list.
     */
    public Set<TCDURI> currentReferences(TCDURI uri, String transactionId) throws StorageException {
        Set<TCDURI> result = new HashSet<TCDURI>();
        ReferenceEntryDAO referenceEntryDAO = (ReferenceEntryDAO) StorageManagerFactory.getDAOForTransaction(
                uri.getPublicationId(), StorageTypeMapping.REFERENCE_ENTRY, transactionId);
        List < ReferenceEntry > current = referenceEntryDAO.findByReferencingURI(uri.toString());

        String referencedURI = null;
        for (ReferenceEntry refEntry: current) {
            try {
                referencedURI = refEntry.getReferencedURI();
                // Trimming first means surrounding whitespace in the stored value does not make
                // the parse fail.
                result.add(new TCDURI(referencedURI.trim()));
            } catch (ParseException pe) {
                log.error("Invalid referenced TCDURI found [" + referencedURI + "] for item " + uri, pe);
            }
        }

        return result;
    }

    public Set<TCDURI> currentReferencingTo(TCDURI uri) throws StorageException {
        return currentReferencingTo(uri, null);
    }

    /**
     * Returns the incoming links of uri: the referencing URIs of entries whose referenced URI is
     * uri. Unparseable values are logged and skipped, as in currentReferences.
     */
    public Set<TCDURI> currentReferencingTo(TCDURI uri, String transactionId) throws StorageException {
        Set<TCDURI> result = new HashSet<TCDURI>();
        ReferenceEntryDAO referenceEntryDAO =
                (ReferenceEntryDAO) StorageManagerFactory.getDAOForTransaction(uri.getPublicationId(),
                        StorageTypeMapping.REFERENCE_ENTRY, transactionId);
        List < ReferenceEntry > current = referenceEntryDAO.findByReferencedURI(uri.toString());

        String referencingURI = null;
        for (ReferenceEntry refEntry: current) {
            try {
                referencingURI = refEntry.getReferencingURI();
                result.add(new TCDURI(referencingURI));
            } catch (ParseException pe) {
                log.error("Invalid referenced TCDURI found [" + referencingURI + "] for item " + uri, pe);
            }
        }

        return result;
    }

    public void replaceReferences(TCDURI itemURI, Set<TCDURI> references) throws StorageException {
        replaceReferences(itemURI, references, null);
    }

    /**
     * Makes the stored outgoing links of itemURI equal to the given set by diffing. It builds an
     * entry for each new target; if an equal stored entry exists, that entry is dropped from
     * currentReferences and nothing is written, otherwise the new entry is created. The stored
     * entries left over are stale and get removed. For example, stored {A, B} and new {B, C}
     * creates C, keeps B and removes A. An empty set removes every stored link.
     */
    public void replaceReferences(TCDURI itemURI, Set<TCDURI> references, String transactionId)
            throws StorageException {
        ReferenceEntryDAO referenceEntryDAO =  (ReferenceEntryDAO) StorageManagerFactory.getDAOForTransaction(
                itemURI.getPublicationId(), StorageTypeMapping.REFERENCE_ENTRY, transactionId);
        Iterator<TCDURI> newReferences = references.iterator();
        Set < ReferenceEntry > currentReferences =
                new HashSet<ReferenceEntry>(referenceEntryDAO.findByReferencingURI(itemURI.toString()));

        while (newReferences.hasNext()) {
            TCDURI target = newReferences.next();
            ReferenceEntry reference = new ReferenceEntry();
            reference.setPublicationId(itemURI.getPublicationId());
            reference.setReferencedURI(target.toString());
            reference.setReferencingURI(itemURI.toString());

            // Matching depends on ReferenceEntry equality between the freshly built entry and the
            // entries returned by the DAO.
            if (currentReferences.contains(reference)) {
                currentReferences.remove(reference);
            } else {
                referenceEntryDAO.create(reference);
            }
        }

        Iterator < ReferenceEntry > removeReferences = currentReferences.iterator();
        while (removeReferences.hasNext()) {
            ReferenceEntry target = removeReferences.next();
            // A non-null result names an item left orphaned by this removal. That item is
            // undeployed, and a parse failure is logged so the loop goes on with the remaining
            // entries.
            String orphan = referenceEntryDAO.remove(target);
            if (orphan != null) {
                try {
                    cleanup(new TCDURI(orphan));
                } catch (ParseException e) {
                    log.error("Unable to cleanup orphan references", e);
                }
            }
        }
    }

    public void removeReference(TCDURI from, TCDURI to) throws StorageException {
        removeReference(from, to, null);
    }

    /**
     * A NULL_URI at either end makes this a no-op. The Reference takes the target first and the
     * source second, and the DAO comes from the source's publication. An unparseable orphan is
     * logged rather than thrown, while a StorageException from remove or undeploy propagates.
     */
    public void removeReference(TCDURI from, TCDURI to, String transactionId) throws StorageException {
        if (!TCDURI.NULL_URI.equals(from) && !TCDURI.NULL_URI.equals(to)) {
            Reference reference = new Reference(to.toString(), from.toString());
            log.debug("Removing " + reference);
            ReferenceEntryDAO referenceEntryDAO =
                    (ReferenceEntryDAO) StorageManagerFactory.getDAOForTransaction(from.getPublicationId(),
                            StorageTypeMapping.REFERENCE_ENTRY, transactionId);
            String orphan = null;
            try {
                orphan = referenceEntryDAO.remove(
                        MapperFactory.mapReferenceInstance(from.getPublicationId(), reference));
                if (orphan != null) {
                    cleanup(new TCDURI(orphan));
                }
            } catch (ParseException pe) {
                log.error("Could not parse orphan URI [" + orphan + "] when removing reference " + reference, pe);
            }
        }
    }

    public void removeReferences(TCDURI uri) throws StorageException {
        removeReferences(uri, null);
    }

    /**
     * Removes links in both directions: first those where uri refers to others, then those where
     * others refer to uri. Orphans from each pass are undeployed before the next pass runs.
     */
    public void removeReferences(TCDURI uri, String transactionId) throws StorageException {
        if (!TCDURI.NULL_URI.equals(uri)) {
            log.debug("Removing references for " + uri);
            ReferenceEntryDAO referenceEntryDAO =
                    (ReferenceEntryDAO) StorageManagerFactory.getDAOForTransaction(uri.getPublicationId(),
                            StorageTypeMapping.REFERENCE_ENTRY, transactionId);
            List<String> orphans = referenceEntryDAO.removeReferencingURI(uri.toString());
            cleanup(orphans);

            orphans = referenceEntryDAO.removeReferencedURI(uri.toString());
            cleanup(orphans);
        }
    }

    public void addReference(TCDURI from, TCDURI to) throws StorageException {
        addReference(from, to, null);
    }

    /**
     * Creates the entry without looking up existing ones, unlike replaceReferences, and ignores
     * NULL_URI at either end.
     */
    public void addReference(TCDURI from, TCDURI to, String transactionId) throws StorageException {
        if (!TCDURI.NULL_URI.equals(from) && !TCDURI.NULL_URI.equals(to)) {
            Reference reference = new Reference(to.toString(), from.toString());
            log.debug("Adding reference {}", reference);
            ReferenceEntryDAO referenceEntryDAO =
                    (ReferenceEntryDAO) StorageManagerFactory.getDAOForTransaction(from.getPublicationId(),
                            StorageTypeMapping.REFERENCE_ENTRY, transactionId);
            referenceEntryDAO.create(
                    MapperFactory.mapReferenceInstance(from.getPublicationId(), reference));
        }
    }

    /**
     * Undeploying the item is the cleanup for an orphan. A StorageException thrown here ends any
     * loop that called it.
     */
    private void cleanup(TCDURI itemURI) throws StorageException {
        DeploymentHandler.undeploy(itemURI);
    }

    /**
     * Each orphan is parsed separately, so an unparseable one is logged and skipped while the rest
     * are still undeployed.
     */
    private void cleanup(List<String> orphans) throws StorageException {
        for (String orphan: orphans) {
            try {
                cleanup(new TCDURI(orphan));
            } catch (ParseException pe) {
                log.error("Could not parse orphan URI [" + orphan + "] when cleaning up references.", pe);
            }
        }
    }

}
