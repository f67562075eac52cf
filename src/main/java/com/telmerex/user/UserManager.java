package com.telmerex.user;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.PersonalizationDAO;
import com.telmerex.storage.mapper.MapperFactory;

/**
 * Finds the visitors of a presentation in the personalization storage, and registers new ones.
 */
public final class UserManager {

    private UserManager() {
    }

    /**
     * @param presentationId the presentation (publication) of the visitor
     * @param userId the visitor's id from the visitor cookie, 0 if none
     * @param login the visitor's login when logged in, or null
     * @return the stored visitor of that id, else the one of that login, else a newly registered visitor
     * @throws StorageException if the storage has no personalization data or cannot be written
     */
    public static User checkUser(int presentationId, int userId, String login) throws StorageException {
        PersonalizationDAO personalization = (PersonalizationDAO) StorageManagerFactory.getDAO(presentationId, StorageTypeMapping.PERSONALIZATION);
        com.telmerex.storage.User user = userId > 0 ? personalization.getUserById(userId) : null;
        if (user == null && login != null) {
            user = personalization.findUserByNameAndPresentationId(login, presentationId);
        }
        if (user == null) {
            user = personalization.create(new com.telmerex.storage.User(presentationId, login));
        }
        return MapperFactory.mapUserInstance(user);
    }
}
