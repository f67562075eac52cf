/*
 * Looks up, stores and deletes Publication entities with JPQL queries run through the base DAO
 * helpers. Only findById and the id-based remove bind the DAO's namespace id; the title, key,
 * path, URL, property and findAll lookups match rows in every namespace. findByProperty builds
 * part of its query text from the caller's property name, checked first by isPropertyName. It
 * answers null, not a list, when the name or an id value is rejected. Stores and entity removals
 * are passed to the base class create and remove.
 */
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
@Scope ("prototype")
public class JPAPublicationDAO extends JPABaseDAO implements PublicationDAO {
    private static final Logger LOG = LoggerFactory.getLogger(JPAPublicationDAO.class);

    public JPAPublicationDAO(String storageId, EntityManagerFactory em, String clazz) {
        super(storageId, em, clazz);
    }

    public JPAPublicationDAO(String storageId, EntityManagerFactory em, EntityManager entityManager, String metadata) {
        super(storageId, em, entityManager, metadata);
    }

    @Override
    public Publication findById(int id) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>(2);
        queryParams.put("namespaceId", getNamespaceId());
        queryParams.put("id", id);
        String query = "from Publication p where p.namespaceId = :namespaceId and p.id = :id";
        // Namespace and id together select the publication; the cast is needed because the
        // single-result helper is not typed to the entity.
        return (Publication) executeQuerySingleResult(query, queryParams);
    }

    @Override
    public List<Publication> findByTitle(String title) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        queryParams.put("title", title);
        // Several publications can share a title, so a list is returned, and no namespace filter
        // is bound here.
        String query = "from Publication p where p.title = :title";
        return executeQueryListResult(query, queryParams);
    }

    @Override
    public List<Publication> findByKey(String key) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        queryParams.put("key", key);
        String query = "from Publication p where p.key = :key";
        return executeQueryListResult(query, queryParams);
    }

    @Override
    public List<Publication> findByPublicationPath(String path) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        queryParams.put("publicationPath", path);
        String query = "from Publication p where p.publicationPath = :publicationPath";
        return executeQueryListResult(query, queryParams);
    }

    @Override
    public List<Publication> findByPublicationUrl(String url) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        queryParams.put("publicationUrl", url);
        String query = "from Publication p where p.publicationUrl = :publicationUrl";
        return executeQueryListResult(query, queryParams);
    }

    @Override
    public List<Publication> findByMultimediaPath(String path) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        queryParams.put("multimediaPath", path);
        String query = "from Publication p where p.multimediaPath = :multimediaPath";
        return executeQueryListResult(query, queryParams);
    }

    @Override
    public List<Publication> findByMultimediaUrl(String url) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        queryParams.put("multimediaUrl", url);
        String query = "from Publication p where p.multimediaUrl = :multimediaUrl";
        return executeQueryListResult(query, queryParams);
    }

    @Override
    public List<Publication> findByProperty(String propertyName, String propertyValue) throws StorageException {
        // The property name is put into the query text, so only plain identifiers are accepted
        if (!isPropertyName(propertyName)) {
            LOG.debug("propertyName '{}' is not a valid property name", propertyName);
            return null;
        }
        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        // The id property is compared as a number, so the text is parsed first. For example, "42"
        // binds Integer 42, while "abc" throws NumberFormatException and the method returns null
        // without running a query.
        if ("id".equals(propertyName)) {
            try {
                queryParams.put(propertyName, new Integer(propertyValue));
            } catch (NumberFormatException e) {
                LOG.debug("propertyValue '{}' can not be cast to integer", propertyValue);
                return null;
            }
        } else {
            // Any other property is bound as the raw string value given by the caller.
            queryParams.put(propertyName, propertyValue);
        }
        // Worked example: propertyName "title" gives "from Publication p where p.title = :title".
        // The placeholder takes the property's name, so the map key set above always matches it.
        String query = "from Publication p where p." + propertyName + " = :" + propertyName;
        return executeQueryListResult(query, queryParams);
    }

    // A name is accepted only when its first character may start a Java identifier and each later
    // one may continue it. For example, "publicationUrl" passes, "p.title" fails on the dot,
    // "1key" fails on its first character, and null or "" fail at once.
    private static boolean isPropertyName(String name) {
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

    @Override
    public List<Publication> findAll() throws StorageException {
        String query = "from Publication";
        // The query has no placeholders, so an empty immutable map is enough.
        return executeQueryListResult(query, Collections.<String, Object>emptyMap());
    }

    @Override
    public void store(Publication publication) throws StorageException {
        LOG.debug("Creating publication {}", publication);
        super.create(publication);
    }

    @Override
    public void remove(Publication publication) throws StorageException {
        // A null publication is logged and ignored rather than handed to the base remove.
        if (publication != null) {
            LOG.debug("Removing publication {} from storage.", publication);
            super.remove(publication);
        } else {
            LOG.debug("Cannot remove null publication.");
        }
    }

    @Override
    public void remove(int publicationId) throws StorageException {
       // A bulk delete by namespace and id; unlike remove(Publication), the entity is never loaded
       // first.
       String query = "delete from Publication where namespaceId = :namespaceId and id = :publicationId";
       Map<String, Object> queryParams = new HashMap<String, Object>(2);
       queryParams.put("namespaceId", getNamespaceId());
       queryParams.put("publicationId", publicationId);
       executeQueryUpdate(query, queryParams);
   }

}
