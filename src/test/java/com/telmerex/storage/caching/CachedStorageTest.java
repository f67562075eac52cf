/*
 * Checks the object cache over the database storage, started once for the class.
 * Cached-publication DAOs should keep serving earlier reads after the stored rows change, until a
 * write through those DAOs, or a commit of a deployer transaction, removes the affected entries. A
 * rollback must leave neither rows nor cached reads behind. An uncached publication reads straight
 * from storage. Each test first stores its own starting values, so no test depends on another
 * having run.
 */
package com.telmerex.storage.caching;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.Publication;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.PublicationDAO;
import com.telmerex.storage.persistence.DatabaseStorage;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.transaction.TransactionLog;
import com.telmerex.storage.transaction.TransactionSource;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The object cache: publication 15 is cached="true" in the test configuration, which enables the object cache;
 * the other publications are not. "Behind the cache" means through the database storage's own DAOs.
 */
class CachedStorageTest {

    private static final int CACHED = 15;

    private static final ComponentPresentationTypeEnum TXT = ComponentPresentationTypeEnum.TXT;

    @BeforeAll
    static void startDatabaseStorage() throws Exception {
        DatabaseStorage.start();
    }

    @Test
    void secondReadsComeFromTheCacheUntilAWriteThroughTheDAORemovesThemAndTheirDependants() throws Exception {
        ItemDAO items = (ItemDAO) StorageManagerFactory.getDAO(CACHED, "PageMeta");
        ComponentPresentationDAO cps = (ComponentPresentationDAO) StorageManagerFactory.getDAO(CACHED, "ComponentPresentation");
        BinaryContentDAO binaries = (BinaryContentDAO) StorageManagerFactory.getDAO(CACHED, "Binary");
        PublicationDAO publications = (PublicationDAO) StorageManagerFactory.getDAO(CACHED, "Publication");
        // These writes go through the cached DAOs only to create the rows; the reads that follow
        // are what put the entries into the cache.
        items.store(page(CACHED, "v1"));
        cps.create(new ComponentPresentation(CACHED, 3, 4, "v1".getBytes()), TXT);
        binaries.create(new BinaryContent(CACHED, 9, "", new byte[] {1}), "logo.png");
        publications.store(publication(CACHED, "v1"));
        assertEquals("v1", items.findByPrimaryKey(CACHED, 7).getTitle());
        assertEquals("v1", items.findByPageURL(CACHED, "/index.html").getTitle());
        assertEquals("v1", new String(cps.getComponentPresentation(CACHED, 3, 4, TXT).getContent()));
        assertArrayEquals(new byte[] {1}, binaries.findByPrimaryKey(CACHED, 9, "").getContent());
        assertEquals("v1", publications.findById(CACHED).getTitle());

        // The stored rows now hold v2, yet every read below still returns v1, which proves the
        // answers come from the cache.
        behindTheCache(CACHED, "v2");
        assertEquals("v1", items.findByPrimaryKey(CACHED, 7).getTitle());
        assertEquals("v1", items.findByPageURL(CACHED, "/index.html").getTitle());
        assertEquals("v1", new String(cps.getComponentPresentation(CACHED, 3, 4, TXT).getContent()));
        assertArrayEquals(new byte[] {1}, binaries.findByPrimaryKey(CACHED, 9, "").getContent());
        assertEquals("v1", publications.findById(CACHED).getTitle());

        // A store through the cached DAO must also remove the entry behind the URL lookup, not
        // just the one behind the primary-key lookup, or findByPageURL would still return v1.
        items.store(page(CACHED, "v3"));
        publications.store(publication(CACHED, "v3"));
        assertEquals("v3", items.findByPrimaryKey(CACHED, 7).getTitle());
        assertEquals("v3", items.findByPageURL(CACHED, "/index.html").getTitle());
        assertEquals("v3", publications.findById(CACHED).getTitle());
    }

    @Test
    void aWriteInADeployerTransactionRemovesTheEntryWhenTheTransactionCommits() throws Exception {
        PublicationDAO publications = (PublicationDAO) StorageManagerFactory.getDAO(CACHED, "Publication");
        publications.store(publication(CACHED, "before"));
        assertEquals("before", publications.findById(CACHED).getTitle());

        // The thread-local log makes the following DAO work part of deployer transaction tx-cache.
        // It is cleared again at 672, so the read at 674 runs outside the transaction.
        LocalThreadTransaction.set(new TransactionLog("tx-cache", TransactionSource.DEPLOYER));
        StorageManagerFactory.startTransaction("tx-cache");
        ((PublicationDAO) StorageManagerFactory.getDAOForTransaction(CACHED, "Publication", "tx-cache")).store(publication(CACHED, "after"));
        LocalThreadTransaction.set((TransactionLog) null);
        // The storage already holds "after", but the read still returns "before": a store inside
        // the transaction leaves the cached entry in place until the commit.
        behindTheCache(CACHED, "after");
        assertEquals("before", publications.findById(CACHED).getTitle());

        // The commit is where the entry is removed, so the next read goes to storage and returns
        // "after".
        StorageManagerFactory.commitTransaction("tx-cache");
        assertEquals("after", publications.findById(CACHED).getTitle());
    }

    @Test
    void aReadInADeployerTransactionThatIsRolledBackLeavesNothingInTheCache() throws Exception {
        LocalThreadTransaction.set(new TransactionLog("tx-rollback", TransactionSource.DEPLOYER));
        StorageManagerFactory.startTransaction("tx-rollback");
        ComponentPresentationMetaDAO metas = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(CACHED, "ComponentPresentationMeta", "tx-rollback");
        ComponentPresentationMeta meta = new ComponentPresentationMeta();
        meta.setPublicationId(CACHED);
        meta.setComponentId(5);
        meta.setTemplateId(6);
        metas.store(meta);
        // This read inside the transaction may cache the uncommitted row. After the rollback, the
        // lookup through the ordinary DAO must find neither that row nor a cached copy.
        assertNotNull(metas.findByPrimaryKey(CACHED, 5, 6));
        LocalThreadTransaction.set((TransactionLog) null);
        StorageManagerFactory.rollbackTransaction("tx-rollback");
        assertNull(((ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(CACHED, "ComponentPresentationMeta")).findByPrimaryKey(CACHED, 5, 6));
    }

    @Test
    void withoutCachingEveryReadGoesToTheStorage() throws Exception {
        // Publication 16 is not marked cached in the test configuration.
        int notCached = 16;
        PublicationDAO publications = (PublicationDAO) StorageManagerFactory.getDAO(notCached, "Publication");
        publications.store(publication(notCached, "v1"));
        assertEquals("v1", publications.findById(notCached).getTitle());
        ((PublicationDAO) StorageManagerFactory.getDAOForStorageId("defaultdb", "Publication")).store(publication(notCached, "v2"));
        assertEquals("v2", publications.findById(notCached).getTitle());
    }

    /**
     * Writes the same keys as the cached test data (item 7, component 3 with template 4, binary 9,
     * the publication) straight through the defaultdb storage DAOs, so the cached DAOs never see
     * these changes.
     */
    private static void behindTheCache(int publicationId, String version) throws Exception {
        ((ItemDAO) StorageManagerFactory.getDAOForStorageId("defaultdb", "PageMeta")).store(page(publicationId, version));
        ((ComponentPresentationDAO) StorageManagerFactory.getDAOForStorageId("defaultdb", "ComponentPresentation"))
                .update(new ComponentPresentation(publicationId, 3, 4, version.getBytes()), TXT);
        ((BinaryContentDAO) StorageManagerFactory.getDAOForStorageId("defaultdb", "Binary"))
                .update(new BinaryContent(publicationId, 9, "", new byte[] {2}), "logo.png", "logo.png");
        ((PublicationDAO) StorageManagerFactory.getDAOForStorageId("defaultdb", "Publication")).store(publication(publicationId, version));
    }

    /**
     * Always item 7 at /index.html, so each call replaces the same page and only the title tells
     * the versions apart.
     */
    private static PageMeta page(int publicationId, String title) {
        PageMeta page = new PageMeta();
        page.setPublicationId(publicationId);
        page.setItemId(7);
        page.setTitle(title);
        page.setUrl("/index.html");
        return page;
    }

    private static Publication publication(int publicationId, String title) {
        Publication publication = new Publication();
        publication.setId(publicationId);
        publication.setTitle(title);
        return publication;
    }
}
