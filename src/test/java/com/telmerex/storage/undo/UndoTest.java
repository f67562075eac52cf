/*
 * Checks that deploying packages through Deployer into the database storage records undo log
 * items, and that deploying an undo package reverses the named transaction. Tests 1 to 3 share
 * database state and run in their @Order sequence. Test 1 deploys the examples and the change
 * transaction, test 2 undoes that change, and test 3 works on the binary 30 that the examples
 * added. Tests without @Order run after the ordered ones, so they see the same store. Every deploy
 * writes its transaction state files under TRANSACTIONS, and the undo data is read through the
 * storage id internal_cd_undo_db rather than by publication.
 */
package com.telmerex.storage.undo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.data.CharacterDataString;
import com.telmerex.deployer.Deployer;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.PageDAO;
import com.telmerex.storage.dao.ReferenceEntryDAO;
import com.telmerex.storage.dao.undo.ExtensionDataDAO;
import com.telmerex.storage.dao.undo.UndoLogItemDAO;
import com.telmerex.storage.dao.undo.UndoTransactionDAO;
import com.telmerex.storage.model.undo.UndoLogItem;
import com.telmerex.storage.model.undo.UndoTransaction;
import com.telmerex.storage.persistence.DatabaseStorage;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;
import com.telmerex.wrapper.utils.ObjectKeyBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Undo on the database storage, which the test starts behind the licence check, with the undo wrapper of
 * undo/cd_storage_conf.xml and the undo modules of cd_deployer_conf.xml.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UndoTest {

    static {
        // Runs when the class is initialized, so the profile is already set when the @BeforeAll
        // method starts the storage.
        System.setProperty("spring.profiles.active", "undo");
    }

    /**
     * Publication id that every lookup uses; it matches the 3 inside keys such as tcd:3-17 and
     * tcm:3-14-64.
     */
    private static final int PUB = 3;

    /**
     * Deployer writes a state file per transaction here; test 2 reads the one for transaction 999.
     */
    private static final File TRANSACTIONS = new File("target/undo/transactions");

    private static final File PACKAGES = new File("src/test/resources/packages");

    /**
     * Transaction deployed by the undo-change package in test 1 and undone by undo-502 in test 2.
     */
    private static final String CHANGE = "tcm:0-502-66560";

    @BeforeAll
    static void startDatabaseStorage() throws Exception {
        // Must run before any deploy, because every test deploys into this storage.
        DatabaseStorage.start();
    }

    @Test
    @Order(1)
    void deployingLogsWhatItAddsAndKeepsWhatItChanges() throws Exception {
        assertTrue(Deployer.deploy(new File("examples/deploy"), TRANSACTIONS));
        // The example deploy is logged under transaction 503.
        List<UndoLogItem> logged = logItems().findByTransactionId("tcm:0-503-66560");
        // On a first deployment nothing existed before, so each entry must be an addition.
        assertTrue(logged.stream().allMatch(UndoLogItem::isStateAdded));
        // Each object key appears at most once per transaction: the list size equals the count of
        // distinct keys.
        assertEquals(logged.size(), logged.stream().map(UndoLogItem::getObjectKey).distinct().count());
        // Key of page 10 of publication 3, built the same way the log stores it.
        String page = ObjectKeyBuilder.buildObjectKey(new CharacterDataString(PUB, 10, null));
        assertTrue(logged.stream().anyMatch(item -> item.getObjectKey().equals(page)));

        assertTrue(Deployer.deploy(new File(PACKAGES, "undo-change"), TRANSACTIONS));
        // Page 10 already existed, so the change transaction logs it as modified rather than
        // added.
        assertTrue(logItems().findByPrimaryKey(CHANGE, page).isStateModified());
    }

    @Test
    @Order(2)
    void undoRestoresWhatTheTransactionChangedAndRemovesWhatItAdded() throws Exception {
        // Undoing the change transaction puts the example's page 10 content and title back and
        // drops page 16, which the change added.
        assertTrue(Deployer.deploy(new File(PACKAGES, "undo-502"), TRANSACTIONS));
        ItemDAO items = (ItemDAO) StorageManagerFactory.getDAO(PUB, "PageMeta");
        PageDAO pages = (PageDAO) StorageManagerFactory.getDAO(PUB, "Page");
        assertEquals(Files.readString(new File("examples/deploy/Pages/index.html").toPath()), pages.findByPrimaryKey(PUB, 10).getString());
        assertEquals("Home", items.findByPrimaryKey(PUB, 10).getTitle());
        assertNull(items.findByPrimaryKey(PUB, 16));
        assertNull(pages.findByPrimaryKey(PUB, 16));
        // the cleaner removed the undo data of the transaction
        assertNull(transactions().findByPrimaryKey(CHANGE));
        assertTrue(logItems().findByTransactionId(CHANGE).isEmpty());

        // No undo data exists for transaction 999, so the deploy fails and its state file records
        // NO_TRANSACTION.
        assertFalse(Deployer.deploy(new File(PACKAGES, "undo-999"), TRANSACTIONS));
        assertTrue(Files.readString(new File(TRANSACTIONS, "tcm_0-999-66560.transaction.xml").toPath()).contains("NO_TRANSACTION"));
    }

    @Test
    @Order(3)
    void undeployingABinaryWithItsVariantIsUndone() throws Exception {
        ItemDAO items = (ItemDAO) StorageManagerFactory.getDAO(PUB, "BinaryMeta");
        BinaryVariantDAO variants = (BinaryVariantDAO) StorageManagerFactory.getDAO(PUB, "BinaryVariant");
        // Undeploying binary 30 removes its metadata and its variant with the
        // /images/logo_small.png URL together.
        assertTrue(Deployer.deploy(new File(PACKAGES, "undeploy-binary"), TRANSACTIONS));
        assertNull(items.findBinaryByPrimaryKey(PUB, 30));
        assertNull(variants.findByURL(PUB, "/images/logo_small.png"));

        // The undo brings back both the multimedia metadata and the variant with id "small".
        assertTrue(Deployer.deploy(new File(PACKAGES, "undo-511"), TRANSACTIONS));
        assertTrue(items.findBinaryByPrimaryKey(PUB, 30).getMultimediaMeta().isMultimedia());
        assertEquals("small", variants.findByURL(PUB, "/images/logo_small.png").getVariantId());

        // After the undo, a normal undeploy can still remove the restored binary.
        assertTrue(Deployer.deploy(new File("examples/undeploy"), TRANSACTIONS));
        assertNull(items.findBinaryByPrimaryKey(PUB, 30));
    }

    @Test
    void undoGivesEachPageOnlyTheBinariesItRefersTo() throws Exception {
        assertTrue(Deployer.deploy(new File(PACKAGES, "pages-binary"), TRANSACTIONS));
        assertTrue(Deployer.deploy(new File(PACKAGES, "undeploy-pages-binary"), TRANSACTIONS));
        // After the undo, page 17 keeps exactly one binary reference and page 18 gets none.
        assertTrue(Deployer.deploy(new File(PACKAGES, "undo-513"), TRANSACTIONS));
        ReferenceEntryDAO references = (ReferenceEntryDAO) StorageManagerFactory.getDAO(PUB, "Reference");
        assertEquals(1, references.findByReferencingURI("tcd:3-17-1168231104576").size());
        assertTrue(references.findByReferencingURI("tcd:3-18-1168231104576").isEmpty());
    }

    @Test
    void cleanupRemovesUndoTransactionsOlderThanThePrunePeriod() throws Exception {
        UndoTransaction old = new UndoTransaction();
        old.setTransactionId("tcm:0-400-66560");
        // Dated eight days back, which the test expects to be past the prune period.
        old.setCreationDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)));
        transactions().store(old);
        // The cleaner runs in the background, so the test polls every 200 ms for at most 10
        // seconds before asserting.
        long end = System.currentTimeMillis() + 10000;
        while (transactions().findByPrimaryKey("tcm:0-400-66560") != null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertNull(transactions().findByPrimaryKey("tcm:0-400-66560"));
    }

    @Test
    void renderAddedMetadataIsKeptWithItsPageAndRemovedWithIt() throws Exception {
        assertTrue(Deployer.deploy(new File(PACKAGES, "tracked"), TRANSACTIONS));
        ExtensionDataDAO extensionData = (ExtensionDataDAO) StorageManagerFactory.getDAO(PUB, "ExtensionData");
        // Extension data added at render time is stored under the page key tcm:3-14-64 and goes
        // away when the page is undeployed.
        assertTrue(extensionData.findByPrimaryKey(PUB, "tcm:3-14-64").getContent().contains("tracked"));
        assertTrue(Deployer.deploy(new File(PACKAGES, "undeploy-tracked"), TRANSACTIONS));
        assertNull(extensionData.findByPrimaryKey(PUB, "tcm:3-14-64"));
    }

    @Test
    void undeployingAComponentPresentationAloneOrWithItsPageIsUndone() throws Exception {
        assertTrue(Deployer.deploy(new File(PACKAGES, "cp-tracked"), TRANSACTIONS));
        ComponentPresentationMetaDAO metas = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(PUB, "ComponentPresentationMeta");
        ComponentPresentationDAO presentations = (ComponentPresentationDAO) StorageManagerFactory.getDAO(PUB, "ComponentPresentation");
        ExtensionDataDAO extensionData = (ExtensionDataDAO) StorageManagerFactory.getDAO(PUB, "ExtensionData");
        assertTrue(extensionData.findByPrimaryKey(PUB, "tcm:3-40-16_tcm:3-25-32").getContent().contains("article"));
        // Key of the presentation metadata for component 40 and template 25, used to find its log
        // item.
        String meta = ObjectKeyBuilder.buildObjectKey(metas.findByPrimaryKey(PUB, 40, 25));

        assertTrue(Deployer.deploy(new File(PACKAGES, "undeploy-cp-tracked"), TRANSACTIONS));
        // Transaction 508 logs the metadata as removed, and the content and the extension data go
        // with it.
        assertTrue(logItems().findByPrimaryKey("tcm:0-508-66560", meta).isStateRemoved());
        assertNull(metas.findByPrimaryKey(PUB, 40, 25));
        assertNull(presentations.getComponentPresentation(PUB, 40, 25, ComponentPresentationTypeEnum.TXT));
        assertNull(extensionData.findByPrimaryKey(PUB, "tcm:3-40-16_tcm:3-25-32"));

        // The undo restores both the metadata, with its output format, and the TXT content.
        assertTrue(Deployer.deploy(new File(PACKAGES, "undo-508"), TRANSACTIONS));
        assertEquals("HTML Fragment", metas.findByPrimaryKey(PUB, 40, 25).getOutputFormat());
        assertTrue(new String(presentations.getComponentPresentation(PUB, 40, 25, ComponentPresentationTypeEnum.TXT).getContent()).contains("Tracked"));

        // Undeploying the page removes the restored presentation as well as page 42.
        assertTrue(Deployer.deploy(new File(PACKAGES, "undeploy-cp-page"), TRANSACTIONS));
        assertNull(metas.findByPrimaryKey(PUB, 40, 25));
        assertNull(((PageDAO) StorageManagerFactory.getDAO(PUB, "Page")).findByPrimaryKey(PUB, 42));
    }

    /**
     * Undo DAOs are looked up by their storage id, not by publication.
     */
    private static UndoLogItemDAO logItems() throws Exception {
        return (UndoLogItemDAO) StorageManagerFactory.getDAOForStorageId("internal_cd_undo_db", "UndoLogItem");
    }

    private static UndoTransactionDAO transactions() throws Exception {
        return (UndoTransactionDAO) StorageManagerFactory.getDAOForStorageId("internal_cd_undo_db", "UndoTransaction");
    }
}
