/*
 * Reads and writes ComponentPresentationMeta rows with JPQL strings passed to the base class
 * helpers executeQueryListResult and executeQuerySingleResult. Most lookups fetch the linked
 * templateMeta in the same query. The left joins keep presentations that have no template meta,
 * while the priority and output-format lookups use inner joins, which leave such presentations out
 * because they filter or sort on template fields. Lookups that want one row either call the
 * single-result helper or take the first element of a list. remove looks a row up before deleting
 * it, and store clears the template meta before creating.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * JPABaseDAO implementation for Java Persistence API
 *
 */
@Component("JPAComponentPresentationMetaDAO")
@Scope("prototype")
public class JPAComponentPresentationMetaDAO extends JPABaseDAO implements ComponentPresentationMetaDAO {

    private Logger log = LoggerFactory.getLogger(JPAComponentPresentationMetaDAO.class);

    /**
     * Constructor of the class
     * 
     * @param storageId
     * @param entityManagerFactory
     * @param storageType
     */
    public JPAComponentPresentationMetaDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageType) {
        // JPADAOFactory calls this form for the shared DAO; storageType receives the configured
        // type mapping.
        super(storageId, entityManagerFactory, storageType);
    }
    
    /**
     * Constructor of the class (for transactional support)
     * 
     * @param storageId
     * @param entityManagerFactory
     * @param storageType
     */
    public JPAComponentPresentationMetaDAO(String storageId, EntityManagerFactory entityManagerFactory,
                                           EntityManager entityManager, String storageType) {
        // JPADAOFactory calls this form for a DAO bound to the EntityManager whose transaction it
        // has already begun.
        super(storageId, entityManagerFactory, entityManager, storageType);
    }
    

    @Override
    public List<ComponentPresentationMeta> findAll(int publicationId) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        // The left join fetch loads templateMeta along with each row and still returns
        // presentations that have none.
        queryBuilder.append("from ComponentPresentationMeta cpm left join fetch cpm.templateMeta where cpm.publicationId= :publicationId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }

    @Override
    public List<ComponentPresentationMeta> findByComponent(int publicationId, int componentId)
                                                                                             throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from ComponentPresentationMeta cpm left join fetch cpm.templateMeta where cpm.publicationId= :publicationId and ");
        queryBuilder.append("cpm.componentId= :componentId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("componentId", componentId);
        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }

    @Override
    public List<ComponentPresentationMeta> findByTemplate(int publicationId, int templateId) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        // Unlike the other lookups, this query has no alias and no join fetch; it filters on the
        // templateId column directly.
        queryBuilder.append("from ComponentPresentationMeta where publicationId= :publicationId and ");
        queryBuilder.append("templateId= :templateId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("templateId", templateId);
        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }

    @Override
    public ComponentPresentationMeta findByPrimaryKey(int publicationId, int componentId, int templateId)
                                                                                                        throws StorageException {
        // Delegates to the four-argument overload with eagerFetch set to true. That overload's
        // query always join-fetches templateMeta.
        return findByPrimaryKey(publicationId, componentId, templateId, true);
    }

    public ComponentPresentationMeta findByPrimaryKey(int publicationId, int componentId, int templateId,
                                                      boolean eagerFetch) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from ComponentPresentationMeta cpm left join fetch cpm.templateMeta where cpm.publicationId= :publicationId and ");
        queryBuilder.append("cpm.componentId= :componentId and cpm.templateId= :templateId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("componentId", componentId);
        queryParams.put("templateId", templateId);
        // remove treats a null result from this lookup as "not found".
        return (ComponentPresentationMeta) executeQuerySingleResult(queryBuilder.toString(), queryParams);
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithHighestPriority(int publicationId, int componentId)
                                                                                                                   throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        // Sorting by descending priority makes the first row the one with the highest template
        // priority. The query does not fix the order among equal priorities.
        queryBuilder.append("select cpm from ComponentPresentationMeta as cpm inner join fetch cpm.templateMeta as tm ");
        queryBuilder.append("where cpm.publicationId= :publicationId and ");
        queryBuilder.append("cpm.componentId= :componentId order by tm.priority DESC");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("componentId", componentId);

        List<ComponentPresentationMeta> foundMetas = executeQueryListResult(queryBuilder.toString(), queryParams);
        // A null or empty list gives null. The whole list is fetched even though only its first
        // element is used.
        if (foundMetas != null && foundMetas.size() > 0) {
            return foundMetas.get(0);
        }
        return null;
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithLowestPriority(int publicationId, int componentId)
                                                                                                                  throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select cpm from ComponentPresentationMeta as cpm inner join fetch cpm.templateMeta as tm ");
        queryBuilder.append("where cpm.publicationId= :publicationId and ");
        // Ascending order puts the lowest template priority first. The result is otherwise read
        // the same way as in the highest-priority lookup.
        queryBuilder.append("cpm.componentId= :componentId order by tm.priority ASC");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("componentId", componentId);

        List<ComponentPresentationMeta> foundMetas = executeQueryListResult(queryBuilder.toString(), queryParams);
        if (foundMetas != null && foundMetas.size() > 0) {
            return foundMetas.get(0);
        }
        return null;
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithOutputFormat(int publicationId, int componentId,
                                                                              String format) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select cpm from ComponentPresentationMeta as cpm inner join fetch cpm.templateMeta as tm ");
        queryBuilder.append("where cpm.publicationId= :publicationId and ");
        // When several presentations of the component share this output format, the query gives no
        // order, so which one comes first is not fixed.
        queryBuilder.append("cpm.componentId= :componentId and tm.outputFormat= :outputFormat");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("componentId", componentId);
        queryParams.put("outputFormat", format);

        List<ComponentPresentationMeta> foundMetas = executeQueryListResult(queryBuilder.toString(), queryParams);
        if (foundMetas != null && foundMetas.size() > 0) {
            return foundMetas.get(0);
        }
        return null;
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithPriority(int publicationId, int componentId,
                                                                          int priority) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select cpm from ComponentPresentationMeta as cpm inner join fetch cpm.templateMeta as tm ");
        queryBuilder.append("where cpm.publicationId= :publicationId and ");
        // An exact priority match; if more than one template has this priority, only the first
        // returned row is used.
        queryBuilder.append("cpm.componentId= :componentId and tm.priority= :priority");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("componentId", componentId);
        queryParams.put("priority", priority);

        List<ComponentPresentationMeta> foundMetas = executeQueryListResult(queryBuilder.toString(), queryParams);
        if (foundMetas != null && foundMetas.size() > 0) {
            return foundMetas.get(0);
        }
        return null;
    }

    @Override
    public void remove(int publicationId, int componentId, int templateId) throws StorageException {
        // Looking the row up first means a missing key is only logged. When the row exists, the
        // entity found here is what gets removed, not a new object.
        ComponentPresentationMeta cpMeta = findByPrimaryKey(publicationId, componentId, templateId);
        if (cpMeta != null) {
            log.debug("ComponentPresentationMeta was found for removal");
            super.remove(cpMeta);
        } else {
            log.debug("There was no ComponentPresentationMeta found for removal with publication/component/template: "
                      + publicationId + " / " + componentId + " / " + templateId);
        }
    }

    @Override
    public void store(ComponentPresentationMeta meta) throws StorageException {
        // only the presentation itself is stored, without its template meta
        meta.setTemplateMeta(null);
        // The caller's object is changed, so its templateMeta is null after store returns. No
        // lookup for an existing row comes before create, unlike the update-or-create store in
        // JPAComponentVisitDAO.
        super.create(meta);
    }
}
