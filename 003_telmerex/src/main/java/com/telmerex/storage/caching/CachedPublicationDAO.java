/*
 * Wraps a PublicationDAO so that lookups by publication id are cached per namespace and
 * publication, while every search by key, path, URL, property or title goes straight to the
 * wrapped DAO. Outside a transaction findById reads the cache and fills it on a miss; inside one
 * it bypasses the cache. Each write first runs on the wrapped DAO and then invalidates the id key
 * in the publication region.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.Publication;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.PublicationDAO;

import java.io.Serializable;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Caching layer on top of PublicationDAO interface.
 *
 */
@Component("CachedPublicationDAO")
@Scope("prototype")
public class CachedPublicationDAO extends CachedBaseDAO implements PublicationDAO
{
	/**
	 * Typed copy of the wrapped DAO, cast once in the constructor, so a DAO of the wrong type
	 * fails at construction.
	 */
	private final PublicationDAO wrappedDAO;
	private final Cache publicationEntryCache;

	/**
	 * Create a new caching layer based on a regular PublicationDAO
	 * @param wrappedDAO
	 */
	public CachedPublicationDAO(BaseDAO wrappedDAO)
	{
		super(wrappedDAO);
		this.wrappedDAO = (PublicationDAO) wrappedDAO;
		// This region name is the same string the remove and store methods pass to invalidate, so
		// their invalidations reach the entries findById puts.
		this.publicationEntryCache = CacheFactory.getInstance().getCache("com.telmerex.storage.publication");
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.PublicationDAO#findAll()
	 */
	@Override
	public List<Publication> findAll() throws StorageException
	{
		// Lists are not cached; this and the finder methods below always query the wrapped DAO.
		return this.wrappedDAO.findAll();
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.PublicationDAO#findById(int)
	 */
	@Override
	public Publication findById(int publicationId) throws StorageException
	{
		if (isNotInTransaction())
		{
			// The key pairs this DAO's namespace with the id, e.g. (ns, 7) for publication 7.
			Serializable key = createKey(getNamespaceId(), publicationId);
			Publication publication = (Publication) this.publicationEntryCache.get(key);
			// Only non-null results are put, so an unknown id reaches the wrapped DAO on every
			// call.
			if (publication == null)
			{
				publication = wrappedDAO.findById(publicationId);
				if (publication != null)
				{
					this.publicationEntryCache.put(key, publication);
				}
			}
			return publication;
		}

		// Inside a transaction the cache is neither read nor filled.
		return wrappedDAO.findById(publicationId);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.PublicationDAO#findByKey(java.lang.String)
	 */
	@Override
	public List<Publication> findByKey(String key) throws StorageException
	{
		return this.wrappedDAO.findByKey(key);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.PublicationDAO#findByMultimediaPath(java.lang.String)
	 */
	@Override
	public List<Publication> findByMultimediaPath(String multimediaPath) throws StorageException
	{
		return this.wrappedDAO.findByMultimediaPath(multimediaPath);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.PublicationDAO#findByMultimediaUrl(java.lang.String)
	 */
	@Override
	public List<Publication> findByMultimediaUrl(String multimediaUrl) throws StorageException
	{
		return this.wrappedDAO.findByMultimediaUrl(multimediaUrl);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.PublicationDAO#findByProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public List<Publication> findByProperty(String propertyName, String propertyValue) throws StorageException
	{
		return this.wrappedDAO.findByProperty(propertyName, propertyValue);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.PublicationDAO#findByPublicationPath(java.lang.String)
	 */
	@Override
	public List<Publication> findByPublicationPath(String publicationPath) throws StorageException
	{
		return this.wrappedDAO.findByPublicationPath(publicationPath);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.PublicationDAO#findByPublicationUrl(java.lang.String)
	 */
	@Override
	public List<Publication> findByPublicationUrl(String publicationUrl) throws StorageException
	{
		return this.wrappedDAO.findByPublicationUrl(publicationUrl);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.PublicationDAO#findByTitle(java.lang.String)
	 */
	@Override
	public List<Publication> findByTitle(String title) throws StorageException
	{
		return this.wrappedDAO.findByTitle(title);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.PublicationDAO#remove(com.telmerex.storage.Publication)
	 */
	@Override
	public void remove(Publication publication) throws StorageException
	{
		this.wrappedDAO.remove(publication);
		// The key comes from the publication's own namespace and id; if the wrapped remove throws,
		// this invalidation is not reached.
		invalidate("com.telmerex.storage.publication", createKey(publication.getNamespaceId(), publication.getId()));
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.PublicationDAO#remove(int)
	 */
	@Override
	public void remove(int publicationId) throws StorageException
	{
		this.wrappedDAO.remove(publicationId);
		// With only an id, the key uses getNamespaceId(), matching the key findById builds.
		invalidate("com.telmerex.storage.publication", createKey(getNamespaceId(), publicationId));
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.PublicationDAO#store(com.telmerex.storage.Publication)
	 */
	@Override
	public void store(Publication publication) throws StorageException
	{
		this.wrappedDAO.store(publication);
		// Invalidates after the write so the next findById reloads the stored publication.
		invalidate("com.telmerex.storage.publication", createKey(publication.getNamespaceId(), publication.getId()));
	}

	private static Serializable createKey(int namespaceId, int publicationId)
	{
		return KeyGenerator.createKey(namespaceId, publicationId);
	}
}
