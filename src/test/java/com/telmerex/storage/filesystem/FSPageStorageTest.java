/*
 * Covers page 7 of publication 11 on the filesystem storage. Its metadata, HTML content and one
 * link to component 3 are created, then read back by key, URL, page and component, then updated
 * and removed, each step in its own committed transaction. A second test stores a page and a
 * component that share item id 8 and checks that both remain readable, told apart by item type.
 * Writes go through Transactions.run with DAOs bound to the transaction id, and reads use the
 * plain factory DAOs.
 */
package com.telmerex.storage.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telmerex.data.CharacterDataString;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.dao.LinkInfoDAO;
import com.telmerex.storage.dao.PageDAO;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Pages, their metadata and their links through the filesystem DAOs.
 */
class FSPageStorageTest {

    /**
     * This publication id differs from the ids used by the other filesystem test classes.
     */
    private static final int PUB = 11;

    @Test
    void pageWithMetaAndLinksIsStoredReadUpdatedAndRemoved() throws Exception {
        Transactions.run("page-create", tx -> {
            ((ItemDAO) StorageManagerFactory.getDAOForTransaction(PUB, "PageMeta", tx)).store(pageMeta("Home"));
            ((PageDAO) StorageManagerFactory.getDAOForTransaction(PUB, "Page", tx))
                    .create(new CharacterDataString(PUB, 7, "<html>v1</html>"), "index.html");
            ((LinkInfoDAO) StorageManagerFactory.getDAOForTransaction(PUB, "LinkInfo", tx)).create(link());
        });
        ItemDAO items = (ItemDAO) StorageManagerFactory.getDAO(PUB, "PageMeta");
        PageDAO pages = (PageDAO) StorageManagerFactory.getDAO(PUB, "Page");
        LinkInfoDAO links = (LinkInfoDAO) StorageManagerFactory.getDAO(PUB, "LinkInfo");
        // The metadata is found both by its key and, through its URL /index.html, by
        // findByPageURL.
        assertEquals("Home", items.findByPrimaryKey(PUB, 7).getTitle());
        assertEquals(7, items.findByPageURL(PUB, "/index.html").getItemId());
        // The content, written under the file name index.html, is read back by page id alone.
        assertEquals("<html>v1</html>", pages.findByPrimaryKey(PUB, 7).getString());
        // The single link is visible from both ends: by page it yields component 3, and by
        // component it yields page 7.
        assertEquals(3, links.findByPage(PUB, 7).get(0).getComponentId());
        assertEquals(7, links.findByComponent(PUB, 3).get(0).getPageId());

        // Storing metadata again under the same key overwrites it, so the title becomes "Start".
        Transactions.run("page-update", tx -> {
            ((ItemDAO) StorageManagerFactory.getDAOForTransaction(PUB, "PageMeta", tx)).store(pageMeta("Start"));
            ((PageDAO) StorageManagerFactory.getDAOForTransaction(PUB, "Page", tx))
                    .update(new CharacterDataString(PUB, 7, "<html>v2</html>"), "index.html", "index.html");
        });
        assertEquals("Start", items.findByPrimaryKey(PUB, 7).getTitle());
        assertEquals("<html>v2</html>", pages.findByPrimaryKey(PUB, 7).getString());

        // Links are removed by page in a single call. Afterwards findByPage returns an empty list
        // rather than null.
        Transactions.run("page-remove", tx -> {
            ((PageDAO) StorageManagerFactory.getDAOForTransaction(PUB, "Page", tx)).remove(PUB, 7, "index.html");
            ((ItemDAO) StorageManagerFactory.getDAOForTransaction(PUB, "PageMeta", tx)).remove(PUB, 7);
            ((LinkInfoDAO) StorageManagerFactory.getDAOForTransaction(PUB, "LinkInfo", tx)).removeByPage(PUB, 7);
        });
        assertNull(items.findByPrimaryKey(PUB, 7));
        assertNull(pages.findByPrimaryKey(PUB, 7));
        assertEquals(0, links.findByPage(PUB, 7).size());
    }

    @Test
    void aComponentWithThePagesIdLeavesThePageInPlace() throws Exception {
        // Starts from pageMeta's defaults and moves the page to item 8 and /about.html; its file
        // name stays index.html.
        PageMeta about = pageMeta("About");
        about.setItemId(8);
        about.setUrl("/about.html");
        Transactions.run("same-id", tx -> {
            // The generic ItemMeta DAO accepts both the page and the component.
            ItemDAO items = (ItemDAO) StorageManagerFactory.getDAOForTransaction(PUB, "ItemMeta", tx);
            items.store(about);
            // Component 8, of type 16, has the same id as the page, and storing it must not
            // replace the page.
            items.store(FSComponentPresentationStorageTest.item(new ComponentMeta(), 8, 16, "News", PUB));
        });
        ItemDAO items = (ItemDAO) StorageManagerFactory.getDAO(PUB, "PageMeta");
        // The page is still found by its URL after the component with the same id was stored.
        assertEquals("About", items.findByPageURL(PUB, "/about.html").getTitle());
        // Naming ItemTypeSelector.COMPONENT selects the component from the two items with id 8.
        assertEquals("News", items.findByPrimaryKey(PUB, 8, ItemTypeSelector.COMPONENT).getTitle());
    }

    /**
     * Page 7 uses template 5, file name index.html and URL /index.html, and all four dates share
     * one timestamp.
     */
    private static PageMeta pageMeta(String title) {
        PageMeta meta = new PageMeta();
        meta.setPublicationId(PUB);
        meta.setItemId(7);
        meta.setTitle(title);
        meta.setTrustee("editor");
        meta.setFileName("index.html");
        meta.setUrl("/index.html");
        meta.setTemplateId(5);
        meta.setMajorVersion(1);
        meta.setMinorVersion(0);
        meta.setOwningPublication(PUB);
        Date now = new Date();
        meta.setCreationDate(now);
        meta.setModificationDate(now);
        meta.setInitialPublishDate(now);
        meta.setLastPublishDate(now);
        return meta;
    }

    /**
     * A link from page 7 to component 3, shown through template 4 at priority 200 in position 1.
     */
    private static LinkInfo link() {
        LinkInfo link = new LinkInfo();
        link.setPublicationId(PUB);
        link.setPageId(7);
        link.setComponentId(3);
        link.setTemplateId(4);
        link.setTemplatePriority(200);
        link.setComponentPosition(1);
        link.setUrl("/index.html");
        return link;
    }
}
