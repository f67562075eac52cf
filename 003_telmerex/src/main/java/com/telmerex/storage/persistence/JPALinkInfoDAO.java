/*
 * Reads and writes LinkInfo rows, each keyed by namespace, publication, page, component, template
 * and component position. Every query here takes the namespace from the base DAO's getNamespaceId.
 * Lookups return rows by the full key, by component or by page. Writes create or remove single
 * rows, or replace a page's whole set through storeByPage, which bulk-deletes the page's rows,
 * flushes, then creates the given ones.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.dao.LinkInfoDAO;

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
 * JPA based Link Info DAO
 *
 */
@Component("JPALinkInfoDAO")
@Scope(value = "prototype")
public class JPALinkInfoDAO extends JPABaseDAO implements LinkInfoDAO {
	private static final Logger LOG = LoggerFactory.getLogger(JPALinkInfoDAO.class);

	/**
	 * Constructs a new DAO with the given entity manager.
	 *
	 * @param entityManagerFactory the JPA entity manager factory.
	 * @param storageId            the ID of the storage.
	 */
	public JPALinkInfoDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
		super(storageId, entityManagerFactory, storageName);
	}

	/**
	 * Constructs a new DAO with the given entity manager.
	 *
	 * @param entityManagerFactory the JPA entity manager factory.
	 * @param entityManager        optional JPA entity manager, if this is passed entityManagerFactory will be ignored.
	 * @param storageName          the name of the storage.
	 */
	public JPALinkInfoDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager,
			String storageName) {
		super(storageId, entityManagerFactory, entityManager, storageName);
	}

	@Override
	public LinkInfo findByPrimaryKey(int publicationId, int pageId, int componentId, int templateId,
			int componentPosition) throws StorageException {
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("namespaceId", getNamespaceId());
		queryParams.put("publicationId", publicationId);
		queryParams.put("pageId", pageId);
		queryParams.put("componentId", componentId);
		queryParams.put("templateId", templateId);
		queryParams.put("componentPosition", componentPosition);

		// All six key columns are matched, and the cast result is returned with no further
		// loading.
		return (LinkInfo) executeQuerySingleResult(
				"from LinkInfo l where l.namespaceId = :namespaceId and l.publicationId = :publicationId "
						+ "and l.pageId = :pageId and l.componentId = :componentId "
						+ "and l.templateId = :templateId and l.componentPosition = :componentPosition",
				queryParams);
	}

	@Override
	public List<LinkInfo> findByComponent(int publicationId, int componentId) throws StorageException {
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("namespaceId", getNamespaceId());
		queryParams.put("publicationId", publicationId);
		queryParams.put("componentId", componentId);

		// Returns every link row for the component across all pages in this publication and
		// namespace.
		@SuppressWarnings("unchecked")
		List<LinkInfo> linkInfos = (List<LinkInfo>) executeQueryListResult(
				"from LinkInfo l where l.namespaceId = :namespaceId and l.publicationId = :publicationId and l.componentId = :componentId",
				queryParams);
		return linkInfos;
	}

	@Override
	public List<LinkInfo> findByPage(int publicationId, int pageId) throws StorageException {
		int namespaceId = getNamespaceId();
		// The namespace is read once into a local so the debug log and the query use the same
		// value.
		LOG.debug("findByPage, namespaceId={}, publicationId={}, pageId={}", namespaceId, publicationId, pageId);

		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("namespaceId", namespaceId);
		queryParams.put("publicationId", publicationId);
		queryParams.put("pageId", pageId);

		@SuppressWarnings("unchecked")
		List<LinkInfo> linkInfos = (List<LinkInfo>) executeQueryListResult(
				"from LinkInfo l where l.namespaceId = :namespaceId and l.publicationId = :publicationId and l.pageId = :pageId",
				queryParams);
		return linkInfos;
	}

	@Override
	public void create(LinkInfo linkInfo) throws StorageException {
		super.create(linkInfo);
	}

	@Override
	public void remove(LinkInfo linkInfo) throws StorageException {
		super.remove(linkInfo);
	}

	@Override
	public void removeByPage(int publicationId, int pageId) throws StorageException {
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("namespaceId", getNamespaceId());
		queryParams.put("publicationId", publicationId);
		queryParams.put("pageId", pageId);

		// A single bulk delete removes every link row of the page without loading the entities
		// first.
		executeQueryUpdate(
				"delete from LinkInfo l where l.namespaceId = :namespaceId and l.publicationId = :publicationId and l.pageId = :pageId",
				queryParams);
	}

	@Override
	public void storeByPage(int publicationId, int pageId, String url, List<LinkInfo> linkInfo)
			throws StorageException {
		// The flush makes the bulk delete run before any new rows are written, so storing the same
		// links again replaces them. An empty list leaves the page with no link rows.
		removeByPage(publicationId, pageId);
		flush();
		for (LinkInfo lInfo : linkInfo) {
			create(lInfo);
		}
	}
}
