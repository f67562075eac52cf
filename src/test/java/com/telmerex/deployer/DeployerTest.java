/*
 * Deploys the example package once into the filesystem storage, then reads each item type back
 * through the DAO that StorageManagerFactory gives for publication 3 and a storage name. A second
 * test deploys a package with an item that fails, and checks that the deploy reports failure and
 * leaves no trace while the content deployed before stays readable.
 */
package com.telmerex.deployer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.PageDAO;
import com.telmerex.storage.dao.SchemaDAO;
import com.telmerex.storage.dao.XSLTDAO;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Deployer stand-in deploys transport packages into the filesystem storage of the test configuration.
 */
class DeployerTest {

    private static final int PUB = 3;

    /**
     * The same transaction folder is used by the deploys in the other tests.
     */
    private static final File TRANSACTIONS = new File("target/deployer");

    @BeforeAll
    static void deployExamplePackage() {
        assertTrue(Deployer.deploy(new File("examples/deploy"), TRANSACTIONS));
    }

    @Test
    void examplePackageIsReadBackThroughTheDAOs() throws Exception {
        // One ItemDAO, got by the name "PageMeta", is used below for a page lookup by URL and for
        // a lookup of item 20 by primary key.
        ItemDAO items = (ItemDAO) StorageManagerFactory.getDAO(PUB, "PageMeta");
        assertEquals("About", items.findByPageURL(PUB, "/about.html").getTitle());
        assertEquals("Hello article", items.findByPrimaryKey(PUB, 20).getTitle());
        assertEquals(Files.readString(new File("examples/deploy/Pages/index.html").toPath()),
                ((PageDAO) StorageManagerFactory.getDAO(PUB, "Page")).findByPrimaryKey(PUB, 10).getString());
        // The presentation content comes back as bytes, so it is turned into a String before the
        // text is searched.
        assertTrue(new String(((ComponentPresentationDAO) StorageManagerFactory.getDAO(PUB, "ComponentPresentation"))
                .getComponentPresentation(PUB, 20, 21, ComponentPresentationTypeEnum.TXT).getContent()).contains("Hello"));
        // Of the presentations of component 20, the one with template 21 must have the highest
        // priority.
        assertEquals(21, ((ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(PUB, "ComponentPresentationMeta"))
                .getComponentPresentationWithHighestPriority(PUB, 20).getTemplateId());
        assertEquals("small", ((BinaryVariantDAO) StorageManagerFactory.getDAO(PUB, "BinaryVariant"))
                .findByURL(PUB, "/images/logo_small.png").getVariantId());
        // Binary 30 with the empty variant id must hold exactly the bytes of the original
        // logo.png.
        assertArrayEquals(Files.readAllBytes(new File("examples/deploy/Binaries/images/logo.png").toPath()),
                ((BinaryContentDAO) StorageManagerFactory.getDAO(PUB, "Binary")).findByPrimaryKey(PUB, 30, "").getContent());
        assertTrue(((SchemaDAO) StorageManagerFactory.getDAO(PUB, "Schema")).findByPrimaryKey(PUB, 8).getSchemaContent().contains("Article"));
        assertTrue(((XSLTDAO) StorageManagerFactory.getDAO(PUB, "XSLT")).findByPrimaryKey(PUB, 22).getContent().contains("xsl:stylesheet"));
    }

    @Test
    void packageWhoseItemFailsLeavesTheStorageAsItWas() throws Exception {
        // False means the package was refused; page 12 of that package must not be found
        // afterwards.
        assertFalse(Deployer.deploy(new File("src/test/resources/packages/news"), TRANSACTIONS));
        assertNull(((ItemDAO) StorageManagerFactory.getDAO(PUB, "PageMeta")).findByPrimaryKey(PUB, 12));
        // Schema 8 from the example package must still be readable, so the failed deploy did not
        // remove earlier content.
        assertTrue(((SchemaDAO) StorageManagerFactory.getDAO(PUB, "Schema")).findByPrimaryKey(PUB, 8).getSchemaContent().contains("Article"));
    }
}
