/*
 * Drives preview sessions through SessionManager: it turns a new token into a session, extends the
 * session and waits for the cleaner to end it. It also checks that page, page-meta and query DAOs
 * show draft changes only to the thread holding the session. The static block sets the session
 * profile before the storage starts. The setup deploys the example content whose counts the second
 * test relies on. handleIncomingToken makes the session current in the calling thread's claim
 * store, so work on pool threads runs without it.
 */
package com.telmerex.storage.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.ambientdata.web.WebContext;
import com.telmerex.broker.querying.criteria.Criteria;
import com.telmerex.broker.querying.generators.dao.QueryDAO;
import com.telmerex.broker.querying.sorting.Sorting;
import com.telmerex.crypto.Crypto;
import com.telmerex.data.CharacterDataString;
import com.telmerex.deployer.Deployer;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.PageDAO;
import com.telmerex.storage.dao.session.PreviewSessionItemDAO;
import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.persistence.DatabaseStorage;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.persistence.session.SessionItemStateUtil;
import com.telmerex.storage.persistence.session.event.PreviewSessionEvent;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Preview sessions on the database storage, which the test starts behind the licence check, with the session
 * wrapper of session/cd_storage_conf.xml (Timeout 3000 ms). Each thread has its own claim store, as each request
 * has: a session made current on the test's thread is not current on another.
 */
class PreviewSessionTest {

    static {
        // Set in a static initializer so the profile is in place before the setup below starts the
        // storage.
        System.setProperty("spring.profiles.active", "session");
    }

    private static final int PUB = 3;

    @BeforeAll
    static void startDatabaseStorage() throws Exception {
        DatabaseStorage.start();
        // Gives publication 3 the deployed pages that the second test reads, overrides and counts.
        assertTrue(Deployer.deploy(new File("examples/deploy"), new File("target/session/transactions")));
    }

    @Test
    void sessionsAreCreatedFoundExtendedAndExpired() throws Exception {
        SessionManager manager = SessionManagerFactory.getSessionManager();
        List<PreviewSessionEvent> events = new CopyOnWriteArrayList<>();
        // Events go into a CopyOnWriteArrayList because the cleaner thread adds them while the
        // test thread reads the list.
        manager.addEventListener(events::add);

        // The token from createNewSession is turned back into its session, which becomes current
        // in this thread's claim store; the next line checks it by identity.
        PreviewSession session = manager.handleIncomingToken(manager.createNewSession());
        assertSame(session, WebContext.getCurrentClaimStore().get(SessionManagerImpl.PREVIEW_SESSION_ID_CLAIM));
        // An encrypted random id that names no session yields null.
        assertNull(manager.handleIncomingToken(new Crypto().encrypt(UUID.randomUUID().toString())));
        manager.getSessionItem(session, "item");
        Date expiry = session.getExpirationDate();
        // The short sleep makes the extended expiration date strictly later than the saved one,
        // even at millisecond resolution.
        Thread.sleep(10);
        manager.extendSession(session);
        assertTrue(session.getExpirationDate().after(expiry));

        // the cleaner thread removes the session once its Timeout has passed
        long end = System.currentTimeMillis() + 15000;
        // Polls every 200 ms until two events have arrived or 15 s have passed, which leaves room
        // above the 3000 ms Timeout for the cleaner to run.
        while (events.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        // Expects exactly two events, START and then END.
        assertEquals(List.of(PreviewSessionEvent.START, PreviewSessionEvent.END), events.stream().map(PreviewSessionEvent::getEventType).toList());
        assertNull(SessionServiceFactory.getSessionService().getSession(session.getPreviewSessionId()));
        // Session items live in the internal session storage, looked up by storage id; after
        // expiry none remain for the session.
        PreviewSessionItemDAO items = (PreviewSessionItemDAO) StorageManagerFactory.getDAOForStorageId("internal_cd_session_db", "PreviewSessionItem");
        assertTrue(items.findBySessionId(session.getPreviewSessionId()).isEmpty());
    }

    @Test
    void sessionChangesAreSeenInTheSessionOnly() throws Exception {
        SessionManager manager = SessionManagerFactory.getSessionManager();
        PreviewSession session = manager.handleIncomingToken(manager.createNewSession());
        PageDAO pages = (PageDAO) StorageManagerFactory.getDAO(PUB, "Page");
        ItemDAO pageMetas = (ItemDAO) StorageManagerFactory.getDAO(PUB, "PageMeta");
        QueryDAO queries = (QueryDAO) StorageManagerFactory.getDAO(PUB, "Query");
        // Counts the PageMeta rows of publication 3, sorted by item id; only the size of the
        // result is used.
        Callable<Integer> query = () -> queries.executeQuery("PageMeta", new Criteria("item.publicationId = :publicationId",
                Map.of("publicationId", PUB)), new Sorting("itemId", false), null).getResultRows().size();

        // These writes happen while the session is current on this thread, and the assertions
        // below show they are visible only where the session is current.
        pages.create(new CharacterDataString(PUB, 10, "<html>draft</html>"), "/index.html");
        pageMetas.store(pageMeta(10, "Home, draft"));
        pageMetas.store(pageMeta(15, "New draft"));
        // Marks item 11 as removed in the session alone; the content holder carries no text
        // because only its key is built.
        SessionStateUtil.updateSessionState(session, SessionItemStateUtil.buildObjectKey(new CharacterDataString(PUB, 11, null)),
                SessionItemState.REMOVED, false);

        assertEquals("<html>draft</html>", pages.findByPrimaryKey(PUB, 10).getString());
        assertEquals("Home, draft", pageMetas.findByPrimaryKey(PUB, 10).getTitle());
        // The session sees 4 rows here, against 3 on the thread below where no session is current.
        assertEquals(4, query.call());
        assertNull(pages.findByPrimaryKey(PUB, 11));

        // another request, without the session
        assertTrue(CompletableFuture.supplyAsync(() -> call(() -> pages.findByPrimaryKey(PUB, 10).getString())).get().contains("<h1>Home</h1>"));
        // supplyAsync runs on a pool thread whose claim store holds no session, so it sees the
        // deployed content: page 10's original HTML, 3 rows and item 11 still present.
        assertEquals(3, CompletableFuture.supplyAsync(() -> call(query)).get());
        assertTrue(CompletableFuture.supplyAsync(() -> call(() -> pages.findByPrimaryKey(PUB, 11) != null)).get());
    }

    /**
     * Builds a page meta of publication 3 whose file name and URL come from the item id; for
     * example, 15 gives /page15.html.
     */
    private static PageMeta pageMeta(int itemId, String title) {
        PageMeta pageMeta = new PageMeta();
        pageMeta.setPublicationId(PUB);
        pageMeta.setItemId(itemId);
        pageMeta.setItemType(64);
        pageMeta.setTitle(title);
        pageMeta.setFileName("/page" + itemId + ".html");
        pageMeta.setUrl("/page" + itemId + ".html");
        return pageMeta;
    }

    /**
     * Rethrows checked exceptions as IllegalStateException so that a Callable can run inside
     * supplyAsync, which takes a Supplier.
     */
    private static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
