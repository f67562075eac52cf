package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.Publication;
import com.telmerex.storage.dao.PublicationDAO;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component ("JPAPublicationDAO")
@Scope (value = "prototype")
public class JPAPublicationDAO extends JPABaseDAO implements PublicationDAO {

    private final static Logger LOG = LoggerFactory.getLogger(JPAPublicationDAO.class);

    /**
     * 
     * @param storageId
     *            The StorageId that is assigned to this DAO.
     * @param entityManagerFactory
     *            A single {@code EntityManagerFactory} that is used to create
     *            {@code EntityManagers} in the single threaded mode.
     * @param storageName
     *            The name of the storage.
     */
    public JPAPublicationDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    /**
     * 
     * @param storageId
     *            The StorageId that is assigned to this DAO.
     * @param entityManagerFactory
     *            A single {@code EntityManagerFactory} that is used to create
     *            {@code EntityManagers} in the single threaded mode.
     * @param entityManager
     *            An {@code EntityManager} that is used as main
     *            {@code EntityManager} for the thread.
     * @param storageName
     *            The name of the storage.
     */
    public JPAPublicationDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    /**
     * <p>
     * Description copied from {@link PublicationDAO#findById}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public Publication findById(int publicationId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        queryParams.put("id", publicationId);
        return (Publication) executeQuerySingleResult("from Publication p where p.id = :id", queryParams);
    }

    /**
     * <p>
     * Description copied from {@link PublicationDAO#findByTitle}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public List<Publication> findByTitle(String title) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        queryParams.put("title", title);
        return executeQueryListResult("from Publication p where p.title = :title", queryParams);
    }

    /**
     * <p>
     * Description copied from {@link PublicationDAO#findByKey}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public List<Publication> findByKey(String key) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        queryParams.put("key", key);
        return executeQueryListResult("from Publication p where p.key = :key", queryParams);
    }

    /**
     * <p>
     * Description copied from {@link PublicationDAO#findByPublicationPath}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public List<Publication> findByPublicationPath(String publicationPath) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        queryParams.put("publicationPath", publicationPath);
        return executeQueryListResult("from Publication p where p.publicationPath = :publicationPath", queryParams);
    }

    /**
     * <p>
     * Description copied from {@link PublicationDAO#findByPublicationUrl}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public List<Publication> findByPublicationUrl(String publicationUrl) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        queryParams.put("publicationUrl", publicationUrl);
        return executeQueryListResult("from Publication p where p.publicationUrl = :publicationUrl", queryParams);

    }

    /**
     * <p>
     * Description copied from {@link PublicationDAO#findByMultimediaPath}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public List<Publication> findByMultimediaPath(String multimediaPath) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        queryParams.put("multimediaPath", multimediaPath);
        return executeQueryListResult("from Publication p where p.multimediaPath = :multimediaPath", queryParams);
    }

    /**
     * <p>
     * Description copied from {@link PublicationDAO#findByMultimediaUrl}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public List<Publication> findByMultimediaUrl(String multimediaUrl) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        queryParams.put("multimediaUrl", multimediaUrl);
        return executeQueryListResult("from Publication p where p.multimediaUrl = :multimediaUrl", queryParams);
    }

    /**
     * <p>
     * Description copied from {@link PublicationDAO#findByProperty}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public List<Publication> findByProperty(String propertyName, String propertyValue) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>(1);

        // the property name is placed into the query text, so it must be a plain identifier
        if (!isIdentifier(propertyName)) {
            // A rejected name returns null rather than an empty list.
            LOG.debug("propertyName '{}' is not a valid property name", propertyName);
            return null;
        }

        // id is bound as an Integer to match the numeric id field. Every other property is bound
        // as a String.
        if ("id".equals(propertyName)) {
            try {
                // new Integer accepts "12" but rejects " 12" or "abc". A rejected value returns
                // null.
                queryParams.put(propertyName, new Integer(propertyValue));
            } catch (NumberFormatException e) {
                LOG.debug("propertyValue '{}' can not be cast to integer", propertyValue);
                return null;
            }
        } else {
            queryParams.put(propertyName, propertyValue);
        }
        // The name becomes both the field and the parameter name. For example, "title" gives "from
        // Publication p where p.title = :title".
        return executeQueryListResult("from Publication p where p." + propertyName + " = :" + propertyName, queryParams);
    }

    // True only for a non-empty string made of Java identifier characters. "title" and "_key"
    // pass, while "p.title", "1x", "a b" and null fail, so no dot, space or quote can reach the
    // query text.
    private static boolean isIdentifier(String name) {
        if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * <p>
     * Description copied from {@link PublicationDAO#findAll}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public List<Publication> findAll() throws StorageException {
        // The query takes no parameters, so an empty map is passed.
        return executeQueryListResult("from Publication", Collections.<String, Object> emptyMap());

    }

    /**
     * <p>
     * Description copied from {@link PublicationDAO#store}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public void store(Publication publication) throws StorageException {
        LOG.debug("Creating publication {}",publication);        
        super.create(publication);
    }

    /**
     * <p>
     * Description copied from {@link PublicationDAO#remove}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public void remove(Publication publication) throws StorageException {
        // A null publication is logged and ignored rather than raising an error.
        if(publication != null){
            LOG.debug("Removing publication {} from storage.",publication); 
            super.remove(publication);
        }else{
            LOG.debug("Cannot remove null publication.");
        }
    }

    /**
     * <p>
     * Description copied from {@link PublicationDAO#remove}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public void remove(int publicationId) throws StorageException {
        // Bulk delete by id. When no row matches, nothing happens and no error is raised. An
        // already-loaded Publication with this id stays in the persistence context.
        String query = "delete from Publication where id = :publicationId";
        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        queryParams.put("publicationId", publicationId);
        executeQueryUpdate(query,queryParams);
    }

}
