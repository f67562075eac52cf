/*
 * Wraps a LinkInfoDAO and keeps link lists in two caches from CacheFactory, one per page and one
 * per component. Reads use these caches only when isNotInTransaction() holds; otherwise they go
 * straight to the wrapped DAO. Lists are stored inside CachedArrayList so the cache can ask for
 * their estimated size. Each write first requests invalidation of the page-link entry for the
 * affected publication and page, then delegates. Component-link entries are reached only through
 * the dependency registered in the constructor. A lookup of one link is answered by scanning the
 * two cached lists rather than by a separate query.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.LinkInfoPK;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.LinkInfoDAO;
import com.telmerex.util.ObjectSizeProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Caching-decorator for the {@link com.telmerex.storage.dao.LinkInfoDAO}.
 */
@Component("CachedLinkInfoDAO")
@Scope("prototype")
public class CachedLinkInfoDAO extends CachedBaseDAO implements LinkInfoDAO {
    private final LinkInfoDAO wrappedDAO;
    private final Cache pageLinkCache;
    private final Cache componentLinkCache;

    public CachedLinkInfoDAO(BaseDAO wrappedDAO) {
        super(wrappedDAO);
        this.pageLinkCache = CacheFactory.getInstance().getCache("com_telmerex_linking_PageLinkInfo");
        this.componentLinkCache = CacheFactory.getInstance().getCache("com_telmerex_linking_ComponentLinkInfo");
        // The cast requires the constructor argument to implement LinkInfoDAO as well; any other
        // BaseDAO throws ClassCastException here, after super and both cache lookups have already
        // run.
        this.wrappedDAO = (LinkInfoDAO) wrappedDAO;

        // component links are dropped whenever page links are invalidated
        this.componentLinkCache.addDependency("com_telmerex_linking_PageLinkInfo");
    }

    /**
     * Builds the full key and compares it with each link's PK, first among the page's links and
     * then among the component's links. A link in either list is returned without a dedicated
     * query. Null means neither list held it. Inside a transaction both lists come straight from
     * the wrapped DAO.
     */
    @Override
    public LinkInfo findByPrimaryKey(int publicationId, int pageId, int componentId, int templateId, int componentPos) throws StorageException {
        LinkInfoPK key = new LinkInfoPK(publicationId, pageId, componentId, templateId, componentPos);
        for (LinkInfo linkInfo : this.findByPage(publicationId, pageId)) {
            if (linkInfo.getPK().equals(key)) {
                return linkInfo;
            }
        }
        for (LinkInfo linkInfo : this.findByComponent(publicationId, componentId)) {
            if (linkInfo.getPK().equals(key)) {
                return linkInfo;
            }
        }
        return null;
    }

    @Override
    public List<LinkInfo> findByComponent(int publicationId, int componentId) throws StorageException {
        if (isNotInTransaction()) {
            Serializable key = KeyGenerator.createKey(publicationId, componentId);
            CachedArrayList cachedLinks = (CachedArrayList) this.componentLinkCache.get(key);
            // A null from the wrapped DAO is not cached, so the next call queries again, and this
            // caller receives a fresh empty list instead of null.
            if (cachedLinks == null) {
                List<LinkInfo> links = this.wrappedDAO.findByComponent(publicationId, componentId);
                if (links != null) {
                    cachedLinks = new CachedArrayList(links);
                    this.componentLinkCache.put(key, cachedLinks);
                }
            }
            // The cached list itself is returned, not a copy, so callers should treat it as
            // read-only; changing it changes what later callers read from the cache.
            return (cachedLinks != null) ? cachedLinks.getArrayList() : new ArrayList<LinkInfo>();
        } else {
            return this.wrappedDAO.findByComponent(publicationId, componentId);
        }
    }

    @Override
    public List<LinkInfo> findByPage(int publicationId, int pageId) throws StorageException {
        if (isNotInTransaction()) {
            // The key is (publicationId, pageId). It must be built the same way as in the write
            // methods below, or their invalidations address a different entry.
            Serializable key = KeyGenerator.createKey(publicationId, pageId);
            CachedArrayList cachedLinks = (CachedArrayList) this.pageLinkCache.get(key);
            if (cachedLinks == null) {
                List<LinkInfo> links = this.wrappedDAO.findByPage(publicationId, pageId);
                if (links != null) {
                    cachedLinks = new CachedArrayList(links);
                    this.pageLinkCache.put(key, cachedLinks);
                }
            }
            return (cachedLinks != null) ? cachedLinks.getArrayList() : new ArrayList<LinkInfo>();
        } else {
            // In the transaction branch the wrapped DAO's result is returned as is, including
            // null.
            return this.wrappedDAO.findByPage(publicationId, pageId);
        }
    }

    @Override
    public void removeByPage(int publicationId, int pageId) throws StorageException {
        // Invalidation is requested before the wrapped delete runs, so it has already been issued
        // even if the delete throws.
        this.invalidate("com_telmerex_linking_PageLinkInfo", KeyGenerator.createKey(publicationId, pageId));
        this.wrappedDAO.removeByPage(publicationId, pageId);
    }

    @Override
    public void storeByPage(int publicationId, int pageId, String pageUrl, List<LinkInfo> linkInfo) throws StorageException {
        this.invalidate("com_telmerex_linking_PageLinkInfo", KeyGenerator.createKey(publicationId, pageId));
        this.wrappedDAO.storeByPage(publicationId, pageId, pageUrl, linkInfo);
    }

    @Override
    public void create(LinkInfo linkInfo) throws StorageException {
        // Only the page-link key built from the link's publication and page ids is invalidated
        // here.
        this.invalidate("com_telmerex_linking_PageLinkInfo", KeyGenerator.createKey(linkInfo.getPublicationId(), linkInfo.getPageId()));
        this.wrappedDAO.create(linkInfo);
    }

    @Override
    public void remove(LinkInfo linkInfo) throws StorageException {
        this.invalidate("com_telmerex_linking_PageLinkInfo", KeyGenerator.createKey(linkInfo.getPublicationId(), linkInfo.getPageId()));
        this.wrappedDAO.remove(linkInfo);
    }

    /**
     * Wrapper class for the {@link ArrayList}-object that is cached in the application cache.
     *
     */
    static class CachedArrayList implements ObjectSizeProvider
    {
        private final List<LinkInfo> list;

        public CachedArrayList(List<LinkInfo> list)
        {
            this.list = list;
        }

        public List<LinkInfo> getArrayList()
        {
            return this.list;
        }

        public int getObjectSize() {
            // The estimate is 12, plus 16, plus 4 per element, plus each LinkInfo's own
            // getObjectSize(). For example, three links reporting 100 bytes each give 12 + 16 + 12
            // + 300 = 340.
            int bytes = 12;
            // add the ArrayList size
            bytes += 16 + (this.list.size() * 4);
            // add the LinkInfo size
            for (LinkInfo entry : this.list) {
                bytes = bytes + entry.getObjectSize();
            }
            return bytes;
        }
    }

}
