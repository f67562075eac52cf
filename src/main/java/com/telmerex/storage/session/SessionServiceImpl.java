/*
 * Loads, saves and removes preview sessions, together with their session items and publication
 * mappings, in the "internal_cd_session_db" storage. Reads fetch a session through its DAO and
 * then call loadSessionChildren to fill its item and mapping lists, so the lookup methods can
 * answer from those lists without querying storage. Writes go to storage first and then apply the
 * same change to the session object's lists, keeping the two in step. Every DAO comes from
 * getRightDAO, which binds it to the thread's current transaction when there is one.
 * removeSession(session, instanceName) wraps its deletes in one explicit transaction.
 */
package com.telmerex.storage.session;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.PublicationMapping;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.PublicationMappingDAO;
import com.telmerex.storage.dao.session.PreviewSessionDAO;
import com.telmerex.storage.dao.session.PreviewSessionItemDAO;
import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.model.session.PreviewSessionItem;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.services.LocalThreadTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state besides the static logger; all state lives in the PreviewSession objects
 * passed in and in storage.
 */
public class SessionServiceImpl implements SessionService {
    
    private static final Logger LOG = LoggerFactory.getLogger(SessionServiceImpl.class);

    @Override
    public PreviewSession getSession(String sessionId) throws SessionHandlingException {
        PreviewSession session = null;
        
        try {
            PreviewSessionDAO previewSessionDAO =
                    (PreviewSessionDAO) SessionServiceImpl.getRightDAO("internal_cd_session_db",
                                                                       PreviewTypeMapping.PREVIEW_SESSION.getConfigurationName());
            session = previewSessionDAO.findByPrimaryKey(sessionId);
            
            if (session != null) {
                LOG.debug("Found PreviewSession object in storage: {}.", session);
                
                // Fills the item and mapping lists so that later in-memory lookups such as
                // getSessionItem and reserveNewSessionPublicationId see the stored rows.
                this.loadSessionChildren(session);
            } else {
                LOG.debug("Couldn't find the requested session: {}.", sessionId);
            }
            
            return session;
        } catch (StorageException e) {
            LOG.error("StorageException occurred while retrieving Session!", e);
            
            throw new SessionHandlingException("StorageException occurred while retrieving Session: " + e.getMessage(),
                                               e);
        }
    }

    @Override
    public List<PreviewSession> getExpiredSessions() throws SessionHandlingException {
        try {
            PreviewSessionDAO previewSessionDAO =
                    (PreviewSessionDAO) SessionServiceImpl.getRightDAO("internal_cd_session_db",
                                                                       PreviewTypeMapping.PREVIEW_SESSION.getConfigurationName());
            List<PreviewSession> expiredSessions = previewSessionDAO.getExpiredSessions();
            for (PreviewSession previewSession : expiredSessions) {
                this.loadSessionChildren(previewSession);
            }
            
            return expiredSessions;
        } catch (StorageException e) {
            LOG.error("StorageException occurred while retrieving Session!", e);
            
            throw new SessionHandlingException("StorageException occurred while retrieving Session: " + e.getMessage(),
                                               e);
        }
    }

    @Override
    public void persistSession(PreviewSession session) throws SessionHandlingException {
        if (session != null) {
            try {
                final PreviewSessionDAO previewSessionDAO =
                        (PreviewSessionDAO) SessionServiceImpl.getRightDAO("internal_cd_session_db",
                                                                           PreviewTypeMapping.PREVIEW_SESSION.getConfigurationName());
                
                PreviewSession retrievedSession = previewSessionDAO.findByPrimaryKey(session.getPreviewSessionId());
                
                if (retrievedSession != null) {
                    LOG.debug("PreviewSession already exists, updating with {}", session);
                    previewSessionDAO.update(session);
                } else {
                    LOG.debug("PreviewSession doesn't exist, creating {}", session);
                    previewSessionDAO.store(session);
                }
            } catch (StorageException e) {
                LOG.error("StorageException occurred while persisting PreviewSession", e);
                throw new SessionHandlingException("StorageException occurred while persisting PreviewSession: " +
                                                           e.getMessage(), e);
            }
        } else {
            LOG.debug("PreviewSession to be persisted is null!");
        }
    }

    @Override
    public boolean removeSession(PreviewSession session, String instanceName) throws SessionHandlingException {
        final String transactionId = UUID.randomUUID().toString();
        
        try {
            // The same random id is used to commit or roll back, so the steps below succeed or
            // fail as one unit.
            StorageManagerFactory.startTransaction(transactionId);
            
            this.removeSessionItemsForInstanceName(session, instanceName);
            
            // Emptiness is judged on the in-memory list that the previous call just pruned, so the
            // session's items must have been loaded first (for example via getSession), or a
            // session with stored items could look empty.
            boolean isSessionEmpty = session.getPreviewSessionItems().isEmpty();
            if (isSessionEmpty) {
                this.removeSessionMappings(session);
                // This private overload catches and logs its own StorageException, so a failure
                // inside it does not reach the catch block below.
                this.removeSession(session.getPreviewSessionId());
            }
            
            StorageManagerFactory.commitTransaction(transactionId);
            
            return isSessionEmpty;
        } catch (StorageException e) {
            // Any StorageException from the steps above rolls the transaction back before being
            // rethrown as SessionHandlingException.
            StorageManagerFactory.rollbackTransaction(transactionId);
            LOG.error("StorageException occurred while removing session storage data : " + e.getMessage(), e);
            throw new SessionHandlingException("StorageException occurred while removing session storage data : " +
                                                       e.getMessage(), e);
        }
    }

    /**
     * Deletes every mapping stored under the session id and then clears the session's in-memory
     * mapping list to match.
     */
    private void removeSessionMappings(PreviewSession session) throws StorageException {
        final PublicationMappingDAO pspmDAO =
                (PublicationMappingDAO) getRightDAO("internal_cd_session_db",
                                                    StorageTypeMapping.PUBLICATION_MAPPING.getConfigurationName());
        pspmDAO.remove(session.getPreviewSessionId());
        
        // Clean up in the session object as well...
        session.getPublicationMappings().clear();
    }

    /**
     * Deletes the stored items for this session and instance, then drops the same items from the
     * session's list; instanceName must not be null because equals is called on it.
     */
    private void removeSessionItemsForInstanceName(PreviewSession session, String instanceName) throws StorageException {
        final PreviewSessionItemDAO psiDAO =
                (PreviewSessionItemDAO) getRightDAO("internal_cd_session_db",
                                                    PreviewTypeMapping.PREVIEW_SESSION_ITEM.getConfigurationName());
        psiDAO.removeItems(session.getPreviewSessionId(), instanceName);
        
        // Clean up in the session object as well...
        List<PreviewSessionItem> toBeRemoved = new ArrayList<>();
        // Matches are collected first and removed after the loop, because removing from the list
        // while iterating it with for-each would throw ConcurrentModificationException.
        for (PreviewSessionItem item : session.getPreviewSessionItems()) {
            if (instanceName.equals(item.getInstanceName())) {
                toBeRemoved.add(item);
            }
        }
        session.getPreviewSessionItems().removeAll(toBeRemoved);
    }

    @Override
    public Integer reserveNewSessionPublicationId(PreviewSession session, Integer realPublicationId) {
        // Check first if a session publication id already exists for this real publication id...
        for (PublicationMapping mapping : session.getPublicationMappings()) {
            if (mapping.getRealPublicationId() == realPublicationId) {
                return mapping.getVirtualPublicationId();
            }
        }
        
        // OK, no luck, let's create it then...
        Integer sessionPublicationId = null;
        PublicationMappingDAO pspmDAO;
        PublicationMapping pspm;
        try {
            pspmDAO =
                    (PublicationMappingDAO) SessionServiceImpl.getRightDAO("internal_cd_session_db",
                                                                           StorageTypeMapping.PUBLICATION_MAPPING.getConfigurationName());
            
            pspm = new PublicationMapping();
            pspm.setRealPublicationId(realPublicationId);
            // The session id is the mapping key, which is how loadSessionChildren and
            // removeSessionMappings find this session's mappings.
            pspm.setMappingKey(session.getPreviewSessionId());
            
            pspm = pspmDAO.store(pspm);
            
            // Only a positive virtual id on the returned mapping counts as a successful
            // allocation; otherwise the method falls through to return null.
            if (pspm != null && pspm.getVirtualPublicationId() > 0) {
                LOG.debug("New session publication id was allocated: {}", pspm.getVirtualPublicationId());
                sessionPublicationId = pspm.getVirtualPublicationId();
                // Caching the new mapping in the session makes the next call with the same real id
                // return from the loop above. For example, if the first call for real id 5 is
                // given virtual id 1001, a second call returns 1001 without storing again.
                session.getPublicationMappings().add(pspm);
            } else {
                LOG.debug("For some reason, a new session publication id couldn't be retrieved!");
            }
        } catch (StorageException e) {
            LOG.error("StorageException occurred while persisting PublicationMapping!", e);
        }
        
        return sessionPublicationId;
    }

    @Override
    public Integer getRealPublicationId(PreviewSession session, int sessionPublicationId) {
        for (PublicationMapping mapping : session.getPublicationMappings()) {
            if (sessionPublicationId == mapping.getVirtualPublicationId()) {
                return mapping.getRealPublicationId();
            }
        }
        
        return null;
    }
    
    @Override
    public List<Integer> getSessionPublicationIds(PreviewSession session) {
        List<Integer> sessionPublicationIds = new ArrayList<>();
        for (PublicationMapping mapping : session.getPublicationMappings()) {
            sessionPublicationIds.add(mapping.getVirtualPublicationId());
        }
        return sessionPublicationIds;
    }

    @Override
    public PreviewSessionItem getSessionItem(PreviewSession session, String itemKey, String machineName) throws SessionHandlingException {
        // A null key is rejected here because findSessionItemForItemKey never matches a null key,
        // so every call would otherwise create and store a keyless item.
        if (itemKey == null) {
            throw new SessionHandlingException("Cannot retrieve sessionItem for null preview session itemKey!");
        }
        
        // Look up the session item for this object on this machine; create it if missing...
        PreviewSessionItem returnItem = this.findSessionItemForItemKey(session, itemKey, machineName);
        if (returnItem == null) {
            int sharedState = SessionItemState.NONE.getIntValue();
            
            // Passing null as the machine name matches the first item with this key on any
            // instance, which supplies the shared state.
            PreviewSessionItem sharedStateItem = this.findSessionItemForItemKey(session, itemKey, null);
            if (sharedStateItem != null) {
                sharedState = sharedStateItem.getPreviewSessionState();
            }
            
            returnItem = new PreviewSessionItem();
            returnItem.setPreviewSessionId(session.getPreviewSessionId());
            returnItem.setPreviewSessionObjectKey(itemKey);
            returnItem.setInstanceName(machineName);
            returnItem.setPreviewSessionState(sharedState);
            
            // Storing also adds the item to the session's list, so a repeated call for the same
            // key and machine finds it in memory instead of creating a duplicate.
            this.storeSessionItem(session, returnItem);
        }
        
        return returnItem;
    }

    /**
     * Always inserts without an existence check; callers must first confirm the item is missing,
     * as getSessionItem does.
     */
    private void storeSessionItem(PreviewSession session, PreviewSessionItem sessionItem) throws SessionHandlingException {
        try {
            final PreviewSessionItemDAO previewSessionItemDAO =
                    (PreviewSessionItemDAO) SessionServiceImpl.getRightDAO("internal_cd_session_db",
                                                                           PreviewTypeMapping.PREVIEW_SESSION_ITEM.getConfigurationName());
            
            LOG.debug("PreviewSessionItem doesn't exist, creating {}.", sessionItem);
            previewSessionItemDAO.store(sessionItem);
            
            // Update the session object as well...
            session.getPreviewSessionItems().add(sessionItem);
        } catch (StorageException e) {
            LOG.error("StorageException occurred while get the next expiration date!", e);
            
            throw new SessionHandlingException("StorageException occurred while get the next expiration date : " +
                                                       e.getMessage(), e);
        }
    }

    /**
     * Linear scan that returns the first item with a matching key. A null machineName matches any
     * instance, and a null itemKey always yields null. Every item in the list must have a non-null
     * object key.
     */
    private PreviewSessionItem findSessionItemForItemKey(PreviewSession session, String itemKey, String machineName) {
        PreviewSessionItem returnItem = null;
        
        for (PreviewSessionItem item : session.getPreviewSessionItems()) {
            if (itemKey != null && item.getPreviewSessionObjectKey().equals(itemKey)) {
                if (machineName == null || machineName.equals(item.getInstanceName())) {
                    returnItem = item;
                    break;
                }
            }
        }
        
        return returnItem;
    }

    @Override
    public List<PreviewSessionItem> getSessionItems(PreviewSession session, String machineName) {
        List<PreviewSessionItem> localItems = new ArrayList<>();
        
        for (PreviewSessionItem item : session.getPreviewSessionItems()) {
            if (machineName.equals(item.getInstanceName())) {
                localItems.add(item);
            }
        }
        
        return localItems;
    }

    @Override
    public Date getNextExpirationDate() throws SessionHandlingException {
        try {
            final PreviewSessionDAO previewSessionDAO =
                    (PreviewSessionDAO) SessionServiceImpl.getRightDAO("internal_cd_session_db",
                                                                       PreviewTypeMapping.PREVIEW_SESSION.getConfigurationName());
            
            Date expirationDate;
            PreviewSession soonToExpireSession = previewSessionDAO.getSessionWithClosestExpirationDate(new Date());
            if (soonToExpireSession != null) {
                expirationDate = soonToExpireSession.getExpirationDate();
                LOG.trace("The closest time for a session to expire is: {}", expirationDate);
            } else {
                expirationDate = null;
            }
            
            return expirationDate;
        } catch (StorageException e) {
            LOG.error("StorageException occurred while get the next expiration date!", e);
            
            throw new SessionHandlingException("StorageException occurred while get the next expiration date : " +
                                                       e.getMessage(), e);
        }
    }

    @Override
    public void updateItemForPath(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException {
        if (session != null && sessionItem != null) {
            try {
                final PreviewSessionItemDAO previewSessionItemDAO =
                        (PreviewSessionItemDAO) SessionServiceImpl.getRightDAO("internal_cd_session_db",
                                                                               PreviewTypeMapping.PREVIEW_SESSION_ITEM.getConfigurationName());
                
                previewSessionItemDAO.update(sessionItem);
            } catch (StorageException e) {
                LOG.error("StorageException occurred while persisting PreviewSessionItem", e);
                
                throw new SessionHandlingException("StorageException occurred while persisting PreviewSessionItem: " +
                                                           e.getMessage(), e);
            }
        } else {
            LOG.debug("PreviewSessionItem or PreviewSession to be updated are null!");
        }
    }

    @Override
    public void updateItemForState(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException {
        if (session != null && sessionItem != null) {
            try {
                final PreviewSessionItemDAO previewSessionItemDAO =
                        (PreviewSessionItemDAO) SessionServiceImpl.getRightDAO("internal_cd_session_db",
                                                                               PreviewTypeMapping.PREVIEW_SESSION_ITEM.getConfigurationName());
                
                String sessionItemObjectKey = sessionItem.getPreviewSessionObjectKey();
                int sessionItemState = sessionItem.getPreviewSessionState();
                
                // The given item itself is updated here too if it is in the session's list. Its
                // object key must not be null, since equals is called on it.
                for (PreviewSessionItem brother : session.getPreviewSessionItems()) {
                    if (sessionItemObjectKey.equals(brother.getPreviewSessionObjectKey())) {
                        brother.setPreviewSessionState(sessionItemState);
                        
                        LOG.debug("Updating previewSessionItem with {}.", brother);
                        previewSessionItemDAO.update(brother);
                    }
                }
            } catch (StorageException e) {
                LOG.error("StorageException occurred while persisting PreviewSessionItem.", e);
                
                throw new SessionHandlingException("StorageException occurred while persisting PreviewSessionItem: " +
                                                           e.getMessage(), e);
            }
        } else {
            LOG.debug("PreviewSessionItem or PreviewSession to be updated are null!");
        }
    }

    /**
     * Errors are logged and swallowed, so callers cannot tell whether the session row was actually
     * deleted.
     */
    private void removeSession(String sessionId) {
        try {
            final PreviewSessionDAO previewSessionDAO =
                    (PreviewSessionDAO) SessionServiceImpl.getRightDAO("internal_cd_session_db",
                                                                       PreviewTypeMapping.PREVIEW_SESSION.getConfigurationName());
            previewSessionDAO.remove(sessionId);
        } catch (StorageException e) {
            LOG.error("StorageException occurred while removing PreviewSession", e);
        }
    }

    /**
     * Replaces both child lists with fresh query results, so any items or mappings added only in
     * memory are dropped. The session id must be set before this is called.
     */
    private void loadSessionChildren(PreviewSession session) throws StorageException {
        LOG.debug("Loading previewSessionItems and previewSessionPublicationMappings for session {}.",
                  session.getPreviewSessionId());
        
        final PreviewSessionItemDAO psiDAO =
                (PreviewSessionItemDAO) SessionServiceImpl.getRightDAO("internal_cd_session_db",
                                                                       PreviewTypeMapping.PREVIEW_SESSION_ITEM.getConfigurationName());
        session.setPreviewSessionItems(psiDAO.findBySessionId(session.getPreviewSessionId()));
        
        final PublicationMappingDAO pspmDAO =
                (PublicationMappingDAO) getRightDAO("internal_cd_session_db",
                                                    StorageTypeMapping.PUBLICATION_MAPPING.getConfigurationName());
        session.setPublicationMappings(pspmDAO.findByMappingKey(session.getPreviewSessionId()));
    }

    /**
     * When the current thread has an active LocalThreadTransaction, returns a DAO bound to its
     * transaction id so that writes join it; otherwise returns a DAO without a transaction.
     */
    private static BaseDAO getRightDAO(String storageId, String storageType) throws StorageException {
        BaseDAO theDAO;
        if (LocalThreadTransaction.get() != null) {
            theDAO = StorageManagerFactory.getDAOForStorageIdAndTransaction(storageId,
                                                                            storageType,
                                                                            LocalThreadTransaction.getTransactionId());
        } else {
            theDAO = StorageManagerFactory.getDAOForStorageId(storageId, storageType);
        }
        
        return theDAO;
    }
}
