/*
 * Reads, counts, stores and removes component presentation metadata through the JPQL helpers
 * inherited from JPABaseDAO, passing each query a map of named parameters. Every query filters on
 * the template namespace id from NamespaceResolver, so rows from other namespaces are never
 * returned, and most queries also filter on publication. The list lookups left-join the template
 * metadata, so presentations without one are still returned. The priority and output-format
 * lookups inner-join it, so presentations without template metadata are skipped. remove reuses the
 * primary-key lookup to find the entity before deleting it.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.namespace.NamespaceResolver;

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
 * Prototype scope makes Spring build a new instance on each getBean call, which lets the DAO
 * factory pass constructor arguments per storage or per transaction.
 */
@Component("JPAComponentPresentationMetaDAO")
@Scope("prototype")
public class JPAComponentPresentationMetaDAO extends JPABaseDAO implements ComponentPresentationMetaDAO 
{
	private static final Logger LOG = LoggerFactory.getLogger(JPAComponentPresentationMetaDAO.class);

    /**
     * Variant without an EntityManager, used for DAOs that are not bound to a caller's
     * transaction.
     */
    public JPAComponentPresentationMetaDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageType)
    {
        super(storageId, entityManagerFactory, storageType);
    }

    /**
     * Variant that receives an EntityManager, so a DAO created inside a transaction works on that
     * transaction's shared manager.
     */
    public JPAComponentPresentationMetaDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageType)
    {
        super(storageId, entityManagerFactory, entityManager, storageType);
    }
    
    /**
     * Returns every presentation of one publication in the template namespace, with the template
     * metadata fetched in the same query.
     */
    @Override
    public List<ComponentPresentationMeta> findAll(int publicationId)
            throws StorageException
    {
        Map<String, Object> queryParams = new HashMap<String, Object>();       
        queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getTemplateNamespaceId());
        queryParams.put("publicationId", publicationId);

        // Fetch joining loads templateMeta along with each row, so reading it later does not need
        // another query.
        return this.executeQueryListResult("from ComponentPresentationMeta cpm left join fetch cpm.templateMeta where cpm.namespaceId = :namespaceId and cpm.publicationId= :publicationId", queryParams);
    }
    
    /**
     * Returns all presentations of one component in a publication, one per template it is rendered
     * with.
     */
    @Override
    public List<ComponentPresentationMeta> findByComponent(int publicationId, int componentId)
            throws StorageException
    {
        Map<String, Object> queryParams = new HashMap<String, Object>();       
        queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getTemplateNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("componentId", componentId);

        return  this.executeQueryListResult("from ComponentPresentationMeta cpm left join fetch cpm.templateMeta where cpm.publicationId= :publicationId and cpm.componentId= :componentId and cpm.namespaceId = :namespaceId", queryParams);
    }

    /**
     * Unlike the other list queries, this one has no fetch join, so templateMeta is loaded however
     * the mapping defines it.
     */
    @Override
    public List<ComponentPresentationMeta> findByTemplate(int publicationId, int templateId)
            throws StorageException
    {
        Map<String, Object> queryParams = new HashMap<String, Object>();       
        queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getTemplateNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("templateId", templateId);

        return this.executeQueryListResult("from ComponentPresentationMeta where namespaceId= :namespaceId and publicationId= :publicationId and templateId= :templateId", queryParams);
    }
    
    /**
     * The JPQL count function yields a Long, which is why the single result is cast to Long. With
     * no matching rows the count is 0, not null.
     */
    @Override
    public Long findCPMetaCount(int publicationId, int templateId) throws StorageException
    {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select count(cpm.templateId) from ComponentPresentationMeta cpm ")
                    .append("where cpm.namespaceId = :namespaceId and cpm.publicationId= :publicationId and ")
                    .append("cpm.templateId= :templateId");
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getTemplateNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("templateId", templateId);
        
        return (Long) this.executeQuerySingleResult(queryBuilder.toString(),queryParams);
    }

    @Override
    public ComponentPresentationMeta findByPrimaryKey(int publicationId, int componentId, int templateId)
            throws StorageException
    {
        // Delegates with eagerFetch true, so callers of the interface method get the fetch-joined
        // query.
        return findByPrimaryKey(publicationId, componentId, templateId, true);
    }

    
    /**
     * The four parameters together identify one presentation. The result is cast from the helper's
     * single result, and the query joins templateMeta whatever flag is passed.
     */
    public ComponentPresentationMeta findByPrimaryKey(int publicationId, int componentId, int templateId, boolean eagerFetch)
            throws StorageException
    {
    	Map<String, Object> queryParams = new HashMap<String, Object>();       
        queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getTemplateNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("componentId", componentId);
        queryParams.put("templateId", templateId);

        return (ComponentPresentationMeta) this.executeQuerySingleResult("from ComponentPresentationMeta cpm left join fetch cpm.templateMeta where cpm.namespaceId = :namespaceId and cpm.publicationId= :publicationId and cpm.componentId= :componentId and cpm.templateId= :templateId", queryParams);
    }

    /**
     * Orders all presentations of the component by their template's priority, highest first, and
     * keeps only the head of the list. For priorities 10, 5 and 1 the row with 10 is returned. An
     * empty or null list gives null rather than an exception.
     */
    @Override
    public ComponentPresentationMeta getComponentPresentationWithHighestPriority(int publicationId, int componentId)
            throws StorageException
    {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getTemplateNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("componentId", componentId);

        // The inner join drops presentations whose template metadata is missing, since they have
        // no priority to sort on.
        List<ComponentPresentationMeta> foundMetas = executeQueryListResult("select cpm from ComponentPresentationMeta as cpm inner join fetch cpm.templateMeta as tm where cpm.namespaceId = :namespaceId and cpm.publicationId= :publicationId and cpm.componentId= :componentId order by tm.priority DESC" , queryParams);
        if (foundMetas != null && foundMetas.size() > 0)
        {
            // Just get the first one, its been sorted Descending oder
            return foundMetas.get(0);
        }
        return null;
    }

    /**
     * Same as the highest-priority lookup but sorted ascending. For priorities 10, 5 and 1 the row
     * with 1 is returned, and null when nothing matches.
     */
    @Override
    public ComponentPresentationMeta getComponentPresentationWithLowestPriority(int publicationId, int componentId)
            throws StorageException
    {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getTemplateNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("componentId", componentId);

        List<ComponentPresentationMeta> foundMetas = executeQueryListResult("select cpm from ComponentPresentationMeta as cpm inner join fetch cpm.templateMeta as tm where cpm.namespaceId = :namespaceId and cpm.publicationId= :publicationId and cpm.componentId= :componentId order by tm.priority ASC" , queryParams);
        if (foundMetas != null && foundMetas.size() > 0)
        {
            // Just get the first one, its been sorted Ascending order
            return foundMetas.get(0);
        }
        return null;
    }

    /**
     * Filters on the template's output format. If several templates share that format, the first
     * row the database returns is taken, with no ordering applied.
     */
    @Override
    public ComponentPresentationMeta getComponentPresentationWithOutputFormat(int publicationId, int componentId, String format)
            throws StorageException
    {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getTemplateNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("componentId", componentId);
        queryParams.put("outputFormat", format);

        List<ComponentPresentationMeta> foundMetas = executeQueryListResult("select cpm from ComponentPresentationMeta as cpm inner join fetch cpm.templateMeta as tm where cpm.namespaceId = :namespaceId and cpm.publicationId= :publicationId and cpm.componentId= :componentId and tm.outputFormat= :outputFormat" , queryParams);
        if (foundMetas != null && foundMetas.size() > 0)
        {
            // Just get the first one, its been filtered
            return foundMetas.get(0);
        }
        return null;
    }

    /**
     * Filters on an exact template priority. When several templates share it, which row comes
     * first is not fixed, because the query has no ordering.
     */
    @Override
    public ComponentPresentationMeta getComponentPresentationWithPriority(int publicationId, int componentId, int priority)
            throws StorageException
    {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getTemplateNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("componentId", componentId);
        queryParams.put("priority", priority);

        List<ComponentPresentationMeta> foundMetas = executeQueryListResult("select cpm from ComponentPresentationMeta as cpm inner join fetch cpm.templateMeta as tm where cpm.namespaceId = :namespaceId and cpm.publicationId= :publicationId and cpm.componentId= :componentId and tm.priority= :priority" , queryParams);
        if (foundMetas != null && foundMetas.size() > 0)
        {
            // Just get the first one, its been filtered
            return foundMetas.get(0);
        }
        return null;
    }   
    
    /**
     * A missing entity is not an error: it is only logged at debug level and the method returns
     * normally.
     */
    @Override
    public void remove(int publicationId, int componentId, int templateId)
            throws StorageException
    {
        // Looking the entity up first gives remove(cpMeta) a loaded instance to delete, instead of
        // working from the raw key values.
        ComponentPresentationMeta cpMeta = findByPrimaryKey(publicationId, componentId, templateId);
                                                            
        if (cpMeta != null)
        {
            LOG.debug("ComponentPresentationMeta was found for removal");
            remove(cpMeta);
        }
        else
        {
            LOG.debug("There was no ComponentPresentationMeta found for removal with namespace/publication/component/template: " + NamespaceResolver.INSTANCE.getTemplateNamespaceId() + " / " + publicationId + " / " + componentId + " / " + templateId);
        }
        
    }

    /**
     * Clears the template association on the caller's object before creating it, so only the
     * presentation itself is handed to create. The passed object is changed by this call.
     */
    @Override
    public void store(ComponentPresentationMeta meta)
            throws StorageException
    {
        meta.setTemplateMeta(null);
        create(meta);
        
    }
}
