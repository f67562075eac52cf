/*
 * Stores and reads preview sessions, together with their items and publication mappings, and keeps
 * the lists held on each PreviewSession in step with the rows in storage. Loading a session fills
 * both child lists through loadSessionChildren. Methods that add or delete rows also add to or
 * remove from those lists. Lookups such as getRealPublicationId, getSessionPublicationIds and
 * getSessionItems read only the in-memory lists, so they need a session whose children were
 * loaded. Every storage call obtains its DAO through getRightDAO for storage id
 * "internal_cd_session_db", which picks a transaction-bound DAO when the current thread has a
 * LocalThreadTransaction. Most storage failures are wrapped in SessionHandlingException, but
 * reserveNewSessionPublicationId and the private removeSession(String) only log them.
 */
package com.telmerex.storage.session;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.session.dao.PreviewSessionDAO;
import com.telmerex.storage.session.dao.PreviewSessionItemDAO;
import com.telmerex.storage.session.dao.PreviewSessionPublicationMappingDAO;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.storage.session.model.PreviewSessionItem;
import com.telmerex.storage.session.model.PreviewSessionPublicationMapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session service implementation.
 */
public class SessionServiceImpl implements SessionService
{

    private final Logger log = LoggerFactory.getLogger(SessionServiceImpl.class);


    /**
     * @see com.telmerex.storage.session.SessionService#getSession(String)
     */
    public PreviewSession getSession(String sessionId) throws SessionHandlingException
    {
        PreviewSession session = null;
        try
        {
            PreviewSessionDAO previewSessionDAO =
                (PreviewSessionDAO)getRightDAO("internal_cd_session_db",
                    PreviewTypeMapping.PREVIEW_SESSION.getConfigurationName());

            // A missing session comes back as null here and is returned as null rather than
            // raising an error.
            session = previewSessionDAO.findByPrimaryKey(sessionId);

            if (session != null)
            {
                log.debug("Found PreviewSession object in storage: {}.", session);
                // Children are loaded only for a found session, so the returned object already
                // carries its items and mappings.
                loadSessionChildren(session);
            }
            else
            {
                log.debug("Couldn't find the requested sesssion: {}.", sessionId);
            }

            return session;
        }
        catch (StorageException e)
        {
            log.error("StorageException occurred while retrieving Session!", e);
            throw new SessionHandlingException("StorageException occurred while retrieving Session: " + e.getMessage(), e);
        }
    }

    public List<PreviewSession> getExpiredSessions() throws SessionHandlingException
    {
        try
        {
            PreviewSessionDAO previewSessionDAO =
                (PreviewSessionDAO)getRightDAO("internal_cd_session_db",
                    PreviewTypeMapping.PREVIEW_SESSION.getConfigurationName());

            // The DAO decides which sessions count as expired; this method adds only the child
            // loading.
            List<PreviewSession> expiredSessions = previewSessionDAO.getExpiredSessions();
            for(PreviewSession previewSession : expiredSessions)
            {       
                // Each expired session costs two further queries, and a storage failure on any one
                // of them aborts the whole call.
                loadSessionChildren(previewSession);
            }
            return expiredSessions;
        }
        catch (StorageException e)
        {
            log.error("StorageException occurred while retrieving Session!", e);
            throw new SessionHandlingException("StorageException occurred while retrieving Session: " + e.getMessage(), e);
        }
    }

    /**
     * @see SessionService#persistSession(com.telmerex.storage.session.model.PreviewSession)
     */
    public void persistSession(PreviewSession session) throws SessionHandlingException
    {
        if (session != null)
        {
            try
            {
                PreviewSessionDAO previewSessionDAO =
                    (PreviewSessionDAO)getRightDAO("internal_cd_session_db",
                        PreviewTypeMapping.PREVIEW_SESSION.getConfigurationName());

                // The lookup by id decides between update and store, so calling this twice with
                // the same session id updates the row instead of storing a second one.
                PreviewSession retrievedSession = previewSessionDAO.findByPrimaryKey(session.getPreviewSessionId());

                if (retrievedSession != null)
                {
                    log.debug("PreviewSession already exists, updating with {}", session);
                    previewSessionDAO.update(session);
                }
                else
                {
                    log.debug("PreviewSession doesn't exist, creating {}", session);
                    previewSessionDAO.store(session);
                }

            }
            catch (StorageException e)
            {
                log.error("StorageException occurred while persisting PreviewSession", e);
                throw new SessionHandlingException("StorageException occurred while persisting PreviewSession: " + e.getMessage(),
                    e);
            }

        }
        else
        {
            // A null session is ignored and only logged, with no exception.
            log.debug("PreviewSession to be persisted is null!");
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeSession(PreviewSession session, String instanceName) throws SessionHandlingException
    {
        // A fresh random id gives each removal its own transaction, which the start, commit and
        // rollback calls below all share.
        String transactionId = UUID.randomUUID().toString();
        try
        {
            StorageManagerFactory.startTransaction(transactionId);
            // This must run before the emptiness check, because it also drops the matching items
            // from the session's in-memory list. Example: a session with items for instances "a"
            // and "b", removed for "a", still holds the "b" items and returns false. A later call
            // for "b" empties it, deletes its mappings and the session row, and returns true.
            removeSessionItemsForInstanceName(session, instanceName);

            boolean isSessionEmpty = session.getPreviewSessionItems().isEmpty();
            if(isSessionEmpty)
            {
                // Mappings are deleted before the session row, and their in-memory list is cleared
                // too.
                removeSessionMappings(session);
                // A failure while deleting the session row is caught and logged inside
                // removeSession(String), so it does not reach the catch below and the commit still
                // runs.
                removeSession(session.getPreviewSessionId());
            }
            StorageManagerFactory.commitTransaction(transactionId);
            return isSessionEmpty;
        }
        catch (StorageException e)
        {
            // Any StorageException from the item or mapping removals rolls back the whole
            // transaction before it is rethrown wrapped.
            StorageManagerFactory.rollbackTransaction(transactionId);
            log.error("StorageException occurred while removing session storage data : " + e.getMessage(), e);
            throw new SessionHandlingException("StorageException occurred while removing session storage data : " + e.getMessage(), e);
        }
    }

    /**
     * Deletes every mapping row for the session id and then clears the in-memory list, so both
     * views agree that the session has no mappings.
     */
    private void removeSessionMappings(PreviewSession session) throws StorageException
    {
        // remove the session's publication mappings
        PreviewSessionPublicationMappingDAO pspmDAO =
            (PreviewSessionPublicationMappingDAO)getRightDAO("internal_cd_session_db",
                PreviewTypeMapping.PREVIEW_SESSION_PUBLICATION_MAPPING.getConfigurationName());
        pspmDAO.remove(session.getPreviewSessionId());

        session.getPreviewSessionPublicationMappings().clear();
    }

    private void removeSessionItemsForInstanceName(PreviewSession session, String instanceName) throws StorageException
    {
        // first remove them from DB
         PreviewSessionItemDAO psiDAO =
            (PreviewSessionItemDAO)getRightDAO("internal_cd_session_db",
                PreviewTypeMapping.PREVIEW_SESSION_ITEM.getConfigurationName());
        // Rows are deleted in storage by session id and instance name, and the same filter is then
        // applied to the loaded list.
        psiDAO.removeItems(session.getPreviewSessionId(), instanceName);
        // now remove them from the internal state
        List<PreviewSessionItem> toBeRemoved = new ArrayList<PreviewSessionItem>();
        // Matches are collected into a separate list and removed afterwards, because removing from
        // the list while a for-each loop walks it would raise a ConcurrentModificationException on
        // standard lists. instanceName must be non-null whenever the session has items.
        for (PreviewSessionItem item : session.getPreviewSessionItems())
        {
            if (instanceName.equals(item.getInstanceName()))
            {
                toBeRemoved.add(item);
            }
        }
        session.getPreviewSessionItems().removeAll(toBeRemoved);
    }

    /**
     * @see com.telmerex.storage.session.SessionService#reserveNewSessionPublicationId(com.telmerex.storage.session.model.PreviewSession,
     *      Integer)
     */
    public Integer reserveNewSessionPublicationId(PreviewSession session, Integer realPublicationId)
    {
        // An existing mapping for this real publication is reused, so one session holds at most
        // one session publication id per real publication reached through this method.
        for (PreviewSessionPublicationMapping mapping : session.getPreviewSessionPublicationMappings())
        {
            if (mapping.getRealPublicationId() == realPublicationId)
            {
                return mapping.getSessionPublicationId();
            }
        }

        Integer sessionPublicationId = null;

        try
        {
            PreviewSessionPublicationMappingDAO pspmDAO =
                (PreviewSessionPublicationMappingDAO)getRightDAO("internal_cd_session_db",
                    PreviewTypeMapping.PREVIEW_SESSION_PUBLICATION_MAPPING.getConfigurationName());

            PreviewSessionPublicationMapping pspm = new PreviewSessionPublicationMapping();
            pspm.setRealPublicationId(realPublicationId);
            pspm.setPreviewSessionId(session.getPreviewSessionId());

            // The stored mapping returned by the DAO carries the session publication id assigned
            // by storage. Only a positive id counts as a successful reservation.
            pspm = pspmDAO.store(pspm);
            if (pspm != null && pspm.getSessionPublicationId() > 0)
            {
                log.debug("New session publication id was allocated: {}", pspm.getSessionPublicationId());
                sessionPublicationId = pspm.getSessionPublicationId();
                // Adding the new mapping to the session lets the loop above find it on later
                // calls, with no further storage access.
                session.getPreviewSessionPublicationMappings().add(pspm);
            }
            else
            {
                log.debug("For some reason, a new session publication id couldn't be retrieved!");
            }
        }
        catch (StorageException e)
        {
            // Storage failures are not rethrown, so callers see the same null result as a failed
            // allocation.
            log.error("StorageException occurred while persisting PreviewSessionPublicationMapping!", e);
        }

        // Either the existing or newly allocated id, or null when none could be reserved.
        return sessionPublicationId;
    }

    /**
     * @see com.telmerex.storage.session.SessionService#getRealPublicationId(com.telmerex.storage.session.model.PreviewSession,
     *      int)
     */
    public Integer getRealPublicationId(PreviewSession session, int sessionPublicationId)
    {
        // Reverse lookup over the loaded mappings only, with no storage query. It returns null
        // when no mapping has this session publication id.
        for (PreviewSessionPublicationMapping mapping : session.getPreviewSessionPublicationMappings())
        {
            if (sessionPublicationId == mapping.getSessionPublicationId())
            {
                return mapping.getRealPublicationId();
            }
        }
        return null;
    }

    /**
     * @see com.telmerex.storage.session.SessionService#getSessionPublicationIds(PreviewSession session)
     * 
     */
    public List<Integer> getSessionPublicationIds(PreviewSession session)
    {
        // Ids are collected in the order of the session's mapping list, and the returned list is a
        // new one, separate from the session.
        List<Integer> sessionPublicationIds = new ArrayList<Integer>();
        for (PreviewSessionPublicationMapping mapping : session.getPreviewSessionPublicationMappings())
        {
            sessionPublicationIds.add(mapping.getSessionPublicationId());
        }
        return sessionPublicationIds;
    }

    // This inserts a new session item if it doesn't exist.
    /**
     * @see com.telmerex.storage.session.SessionService#getSessionItem(com.telmerex.storage.session.model.PreviewSession, String,
     *      String)
     */
    public PreviewSessionItem getSessionItem(PreviewSession session, String itemKey, String machineName)
        throws SessionHandlingException
    {
        // A null key is rejected up front, because findSessionItemForItemKey never matches a null
        // key and a new item would otherwise be stored without one.
        if (itemKey == null)
        {
            throw new SessionHandlingException("Cannot retrieve sessionItem for null preview session itemKey!");
        }

        // The first search requires both the key and the instance name to match.
        PreviewSessionItem returnItem = findSessionItemForItemKey(session, itemKey, machineName);
        if (returnItem == null)
        {
            // then check whether the item is in shared mode
            int sharedState = SessionItemState.NONE.getIntValue();
            // Passing a null machine name matches an item with this key from any instance, so the
            // new item inherits that item's state. Example: key "k" exists for instance "a" with
            // state 2, and a request for "k" from instance "b" creates a "b" item with state 2.
            // Without such an item the state stays NONE.
            PreviewSessionItem sharedStateItem = findSessionItemForItemKey(session, itemKey, null);
            if (sharedStateItem != null)
            {
                sharedState = sharedStateItem.getPreviewSessionState();
            }

            // Let's store it
            returnItem = new PreviewSessionItem();
            returnItem.setPreviewSessionId(session.getPreviewSessionId());
            returnItem.setPreviewSessionObjectKey(itemKey);
            returnItem.setInstanceName(machineName);
            returnItem.setPreviewSessionState(sharedState);

            // The new item is persisted and added to the session, so a repeated call with the same
            // key and machine name finds it in the first search.
            storeSessionItem(session, returnItem);
        }
        return returnItem;
    }

    /**
     * Stores unconditionally, without checking for an existing row, so callers must first make
     * sure the item is absent from the session.
     */
    private void storeSessionItem(PreviewSession session, PreviewSessionItem sessionItem) throws SessionHandlingException
    {
        try
        {
            PreviewSessionItemDAO previewSessionItemDAO =
                (PreviewSessionItemDAO)getRightDAO("internal_cd_session_db",
                    PreviewTypeMapping.PREVIEW_SESSION_ITEM.getConfigurationName());

                log.debug("PreviewSessionItem doesn't exist, creating {}.", sessionItem);
                previewSessionItemDAO.store(sessionItem);
                // The item joins the in-memory list only after a successful store, so a failed
                // store leaves the session unchanged.
                session.getPreviewSessionItems().add(sessionItem);
        }
        catch (StorageException e)
        {
            log.error("StorageException occurred while get the next expiration date!", e);
            throw new SessionHandlingException("StorageException occurred while get the next expiration date : " + e.getMessage(),
                e);
        }
    }

    /**
     * Returns the first item, in list order, whose key equals itemKey, with a null machineName
     * matching any instance name. Every item in the list must have a non-null object key for the
     * comparison to work.
     */
    private PreviewSessionItem findSessionItemForItemKey(PreviewSession session, String itemKey, String machineName)
    {
        PreviewSessionItem returnItem = null;
        for (PreviewSessionItem item : session.getPreviewSessionItems())
        {
            if (itemKey != null && item.getPreviewSessionObjectKey().equals(itemKey) &&
                (machineName == null || machineName.equals(item.getInstanceName())))
            {
                returnItem = item;
                break;
            }
        }
        return returnItem;
    }

    /**
     * @see com.telmerex.storage.session.SessionService#getSessionItems(com.telmerex.storage.session.model.PreviewSession,
     *      String)
     */
    public List<PreviewSessionItem> getSessionItems(PreviewSession session, String machineName)
    {
        List<PreviewSessionItem> localItems = new ArrayList<PreviewSessionItem>();

        for (PreviewSessionItem item : session.getPreviewSessionItems())
        {
            // machineName must be non-null when the session has items. Items with a null instance
            // name are never included.
            if (machineName.equals(item.getInstanceName()))
            {
                localItems.add(item);
            }
        }

        // A new list is returned, so adding to or removing from it does not change the session.
        return localItems;
    }

    /**
     * @see SessionService#getNextExpirationDate()
     */
    public Date getNextExpirationDate() throws SessionHandlingException
    {
        try
        {
            PreviewSessionDAO previewSessionDAO =
                (PreviewSessionDAO)getRightDAO("internal_cd_session_db",
                    PreviewTypeMapping.PREVIEW_SESSION.getConfigurationName());
            // The current time is passed to the DAO, which picks the session with the closest
            // expiration date. When it finds none, the method returns null.
            PreviewSession soonToExpireSession = previewSessionDAO.getSessionWithClosestExpirationDate(new Date());
            Date expirationDate = null;
            if (soonToExpireSession != null)
            {
                expirationDate = soonToExpireSession.getExpirationDate();
                log.trace("The closest time for a session to expire is: {}", expirationDate);
            }
            return expirationDate;
        }
        catch (StorageException e)
        {
            log.error("StorageException occurred while get the next expiration date!", e);
            throw new SessionHandlingException("StorageException occurred while get the next expiration date : " + e.getMessage(),
                e);
        }

    } 

    /**
     * @see SessionService#updateItemForPath(PreviewSessionItem, PreviewSession)
     */
    public void updateItemForPath(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException
    {
        // Only the given item's row is updated; the session is checked for null but not otherwise
        // used.
        if (session != null && sessionItem != null)
        {
            try
            {
                final PreviewSessionItemDAO previewSessionItemDAO =
                    (PreviewSessionItemDAO)getRightDAO("internal_cd_session_db",
                        PreviewTypeMapping.PREVIEW_SESSION_ITEM.getConfigurationName());
                previewSessionItemDAO.update(sessionItem);
            }
            catch (StorageException e)
            {
                log.error("StorageException occurred while persisting PreviewSessionItem", e);
                throw new SessionHandlingException("StorageException occurred while persisting PreviewSessionItem: " +
                    e.getMessage(), e);
            }
        }
        else
        {
            log.debug("PreviewSessionItem or PreviewSession to be updated are null!");
        }
    }

    /**
     * @see SessionService#updateItemForState(PreviewSessionItem, PreviewSession)
     */
    public void updateItemForState(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException
    {
        if (session != null && sessionItem != null)
        {
            try
            {
                PreviewSessionItemDAO previewSessionItemDAO =
                    (PreviewSessionItemDAO)getRightDAO("internal_cd_session_db",
                        PreviewTypeMapping.PREVIEW_SESSION_ITEM.getConfigurationName());

                // The new state is copied to every item in the session that has the same object
                // key, across all instance names, and each one is updated in storage. Example: key
                // "k" has items for "a" and "b", and setting state 3 on the "a" item updates both
                // rows.
                final String sessionItemObjectKey = sessionItem.getPreviewSessionObjectKey();
                final int sessionItemState = sessionItem.getPreviewSessionState();
                final List<PreviewSessionItem> SessionItems = session.getPreviewSessionItems();
                for (PreviewSessionItem brother : SessionItems)
                {
                    if (sessionItemObjectKey.equals(brother.getPreviewSessionObjectKey()))
                    {
                        brother.setPreviewSessionState(sessionItemState);
                        log.debug("Updating previewSessionItem with {}.", brother);
                        // Rows are updated one at a time, so a failure partway through leaves the
                        // earlier rows updated unless a surrounding transaction rolls them back.
                        previewSessionItemDAO.update(brother);
                    }
                }

            }
            catch (StorageException e)
            {
                log.error("StorageException occurred while persisting PreviewSessionItem.", e);
                throw new SessionHandlingException("StorageException occurred while persisting PreviewSessionItem: " +
                    e.getMessage(), e);
            }
        }
        else
        {
            log.debug("PreviewSessionItem or PreviewSession to be updated are null!");
        }
    }

    /**
     * Deletes the session row by id and only logs a storage failure, so callers cannot tell that
     * the row may still exist.
     */
    private void removeSession(String sessionId)
    {
        try
        {
            PreviewSessionDAO previewSessionDAO =
                (PreviewSessionDAO)getRightDAO("internal_cd_session_db",
                    PreviewTypeMapping.PREVIEW_SESSION.getConfigurationName());
            previewSessionDAO.remove(sessionId);
        }
        catch (StorageException e)
        {
            log.error("StorageException occurred while removing PreviewSession", e);
        }
    }

    /**
     * Replaces both child lists with fresh query results, discarding any in-memory changes the
     * session object held.
     */
    private void loadSessionChildren(PreviewSession session) throws StorageException
    {
        log.debug("Loading previewSessionItems and previewSessionPublicationMappings for session {}.",
            session.getPreviewSessionId());
        PreviewSessionItemDAO psiDAO =
            (PreviewSessionItemDAO)getRightDAO("internal_cd_session_db",
                PreviewTypeMapping.PREVIEW_SESSION_ITEM.getConfigurationName());
        session.setPreviewSessionItems(psiDAO.findBySessionId(session.getPreviewSessionId()));

        PreviewSessionPublicationMappingDAO pspmDAO =
            (PreviewSessionPublicationMappingDAO)getRightDAO("internal_cd_session_db",
                PreviewTypeMapping.PREVIEW_SESSION_PUBLICATION_MAPPING.getConfigurationName());
        session.setPreviewSessionPublicationMappings(pspmDAO.findBySessionId(session.getPreviewSessionId()));
    }

    /**
     * @param storageId   Id for Storage
     * @param storageType Type for storage
     * @return DAO for the storage id and type.
     * @throws StorageException if storage exception occurs.
     */
    private static BaseDAO getRightDAO(String storageId, String storageType) throws StorageException
    {
        // When the current thread has a LocalThreadTransaction, the DAO is bound to that
        // transaction's id, so its work joins that transaction. Otherwise a plain DAO for the
        // storage id is returned.
        if (LocalThreadTransaction.get() != null)
        {
            return StorageManagerFactory.getDAOForStorageIdAndTransaction(storageId, storageType,
                LocalThreadTransaction.getTransactionId());
        }
        return StorageManagerFactory.getDAOForStorageId(storageId, storageType);
    }
}
