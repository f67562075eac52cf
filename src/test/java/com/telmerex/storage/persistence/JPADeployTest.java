/*
 * Deploys packages from disk through the Deployer into the database storage for publication 3. It
 * then reads the results back through the factory's DAOs, dynamic content lookup and the taxonomy
 * service. The first test deploys the example site, adds a page that refers to binary 30,
 * undeploys that page and finally undeploys the example, checking what exists after each step.
 * Both tests share the target/deployer directory and need the database storage started before they
 * run.
 */
package com.telmerex.storage.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.deployer.Deployer;
import com.telmerex.dynamiccontent.DynamicContent;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.LinkInfoDAO;
import com.telmerex.storage.dao.PageDAO;
import com.telmerex.storage.dao.PublicationDAO;
import com.telmerex.storage.dao.ReferenceEntryDAO;
import com.telmerex.storage.dao.SchemaDAO;
import com.telmerex.storage.dao.XSLTDAO;
import com.telmerex.storage.services.TaxonomyService;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;
import com.telmerex.taxonomies.Keyword;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Deploying through the Deployer stand-in into the database storage, which tests start themselves.
 */
class JPADeployTest {

    /**
     * The deployed packages write to this publication, and every assertion reads from it.
     */
    private static final int PUB = 3;

    /**
     * The working directory passed to every deploy in both tests.
     */
    private static final File TRANSACTIONS = new File("target/deployer");

    @BeforeAll
    static void startDatabaseStorage() throws Exception {
        // Without this the deployed items have nowhere to go, because the factory skips
        // "defaultdb" when no licence is present.
        DatabaseStorage.start();
    }

    @Test
    void itemsAreDeployedWithTheirReferencesAndUndeployedWithTheirOrphans() throws Exception {
        // Each deploy is asserted to return true before its effects are checked.
        assertTrue(Deployer.deploy(new File("examples/deploy"), TRANSACTIONS));
        ItemDAO items = (ItemDAO) StorageManagerFactory.getDAO(PUB, "ItemMeta");
        // Page 10 is found by /index.html. Component 20's first custom meta value is "greeting",
        // and page 11's content contains "About".
        assertEquals(10, items.findByPageURL(PUB, "/index.html").getItemId());
        assertEquals("greeting", ((ComponentMeta) items.findByPrimaryKey(PUB, 20)).getCustomMetaValues().get(0).getStringValue());
        assertTrue(((PageDAO) StorageManagerFactory.getDAO(PUB, "Page")).findByPrimaryKey(PUB, 11).getString().contains("About"));
        // The TXT presentation of component 20 with template 21 contains "Hello".
        assertTrue(new String(((ComponentPresentationDAO) StorageManagerFactory.getDAO(PUB, "ComponentPresentation"))
                .getComponentPresentation(PUB, 20, 21, ComponentPresentationTypeEnum.TXT).getContent()).contains("Hello"));
        assertEquals("HTML Fragment", ((ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(PUB, "ComponentPresentationMeta"))
                .getComponentPresentationWithHighestPriority(PUB, 20).getOutputFormat());
        // The link for component 20 points to page 10, the same page found by /index.html above.
        assertEquals(10, ((LinkInfoDAO) StorageManagerFactory.getDAO(PUB, "LinkInfo")).findByComponent(PUB, 20).get(0).getPageId());
        assertEquals("Logo", items.findBinaryByPrimaryKey(PUB, 30).getMultimediaMeta().getTitle());
        assertEquals("small", ((BinaryVariantDAO) StorageManagerFactory.getDAO(PUB, "BinaryVariant"))
                .findByURL(PUB, "/images/logo_small.png").getVariantId());
        // The publication's key is "sample".
        assertEquals("sample", ((PublicationDAO) StorageManagerFactory.getDAO(PUB, "Publication")).findById(PUB).getKey());
        // the storage mapping of dynamic content finds the publication by its URL
        assertEquals(PUB, DynamicContent.getInstance().getPublicationIdForIdentifier("/"));
        // The schema and the XSLT from the package are both present.
        assertNotNull(((SchemaDAO) StorageManagerFactory.getDAO(PUB, "Schema")).findByPrimaryKey(PUB, 8));
        assertNotNull(((XSLTDAO) StorageManagerFactory.getDAO(PUB, "XSLT")).findByPrimaryKey(PUB, 22));

        // a page that refers to the binary: when it goes, the binary it alone referred to goes with it
        assertTrue(Deployer.deploy(new File("src/test/resources/packages/news"), TRANSACTIONS));
        ReferenceEntryDAO references = (ReferenceEntryDAO) StorageManagerFactory.getDAO(PUB, "Reference");
        // The referencing URI contains item 12 and the referenced one contains item 30, the same
        // ids checked after the undeploy.
        assertEquals("tcd:3-30-481036337168", references.findByReferencingURI("tcd:3-12-1168231104576").get(0).getReferencedURI());
        assertTrue(Deployer.deploy(new File("src/test/resources/packages/undeploy-news"), TRANSACTIONS));
        // Page 12 and binary 30 are both gone.
        assertNull(items.findByPrimaryKey(PUB, 12));
        assertNull(((BinaryContentDAO) StorageManagerFactory.getDAO(PUB, "Binary")).findByPrimaryKey(PUB, 30, ""));

        // The example undeploy removes pages 10 and 11, component 20 and schema 8, all of which
        // the first deploy created.
        assertTrue(Deployer.deploy(new File("examples/undeploy"), TRANSACTIONS));
        assertNull(items.findByPrimaryKey(PUB, 10));
        assertNull(items.findByPrimaryKey(PUB, 20));
        assertNull(((PageDAO) StorageManagerFactory.getDAO(PUB, "Page")).findByPrimaryKey(PUB, 11));
        assertNull(((SchemaDAO) StorageManagerFactory.getDAO(PUB, "Schema")).findByPrimaryKey(PUB, 8));
    }

    @Test
    void deployedTaxonomyIsFoundWithKeywordCounts() throws Exception {
        assertTrue(Deployer.deploy(new File("examples/taxonomy"), TRANSACTIONS));
        // The service is built for publication 3 and still takes the publication on each call.
        TaxonomyService taxonomies = new TaxonomyService(PUB);
        // The first taxonomy found has item id 41.
        assertEquals(41, taxonomies.findTaxonomies(PUB).get(0).getItemId());
        List<Keyword> keywords = taxonomies.findTaxonomy(PUB, 41);
        // The keywords come back in the order Colors, Red, Blue.
        assertEquals(List.of("Colors", "Red", "Blue"), keywords.stream().map(Keyword::getKeywordName).toList());
        // Colors and Red each count one referencing item, and Blue counts none.
        assertEquals(List.of(1, 1, 0), keywords.stream().map(Keyword::getReferencedContentCount).toList());
        // Looking up keywords with content id 50 and the value 16 returns Red first.
        assertEquals("Red", taxonomies.findTaxonomyKeywordsByContent(PUB, new int[] {50}, 16).get(0).getKeywordName());
    }
}
