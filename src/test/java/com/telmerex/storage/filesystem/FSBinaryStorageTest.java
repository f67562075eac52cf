/*
 * Takes binary 9 of publication 13 through create, read, update and delete on the filesystem
 * storage. Each phase writes inside Transactions.run with DAOs bound to that transaction id. The
 * checks that follow each phase use the plain factory DAOs, so every assertion reads what the
 * commit left behind. The metadata, two variants and the content are created together and removed
 * together.
 */
package com.telmerex.storage.filesystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.BinaryVariantPK;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.dao.ItemDAO;

import org.junit.jupiter.api.Test;

/**
 * Binaries, their variants and their metadata through the filesystem DAOs.
 */
class FSBinaryStorageTest {

    /**
     * This publication id differs from the ids used by the other filesystem test classes (11, 12
     * and 14).
     */
    private static final int PUB = 13;

    @Test
    void binaryWithVariantIsStoredFoundByUrlUpdatedAndRemoved() throws Exception {
        Transactions.run("binary-create", tx -> {
            BinaryMeta meta = meta();
            // Reuses the component-presentation test's helper to fill the multimedia metadata:
            // item 9, type 16, title "Logo".
            meta.setMultimediaMeta(FSComponentPresentationStorageTest.item(new ComponentMeta(), 9, 16, "Logo", PUB));
            ((ItemDAO) StorageManagerFactory.getDAOForTransaction(PUB, "BinaryMeta", tx)).store(meta);
            BinaryVariantDAO variants = (BinaryVariantDAO) StorageManagerFactory.getDAOForTransaction(PUB, "BinaryVariant", tx);
            // Both variants, the one with an empty id and "small", belong to binary 9, which is
            // why findByPrimaryKey later returns two entries.
            variants.store(variant("", "/img/logo.png"));
            variants.store(variant("small", "/img/logo_small.png"));
            ((BinaryContentDAO) StorageManagerFactory.getDAOForTransaction(PUB, "Binary", tx))
                    .create(new BinaryContent(PUB, 9, "", new byte[] {1, 2, 3}), "img/logo.png");
        });
        BinaryVariantDAO variants = (BinaryVariantDAO) StorageManagerFactory.getDAO(PUB, "BinaryVariant");
        BinaryContentDAO binaries = (BinaryContentDAO) StorageManagerFactory.getDAO(PUB, "Binary");
        ItemDAO items = (ItemDAO) StorageManagerFactory.getDAO(PUB, "BinaryMeta");
        // findBinaryByPrimaryKey returns the BinaryMeta stored in the first transaction.
        assertEquals("image/png", items.findBinaryByPrimaryKey(PUB, 9).getBinaryType());
        assertEquals("small", variants.findByURL(PUB, "/img/logo_small.png").getVariantId());
        assertEquals(2, variants.findByPrimaryKey(PUB, 9).size());
        // The empty variant id addresses the main content that was written with create.
        assertArrayEquals(new byte[] {1, 2, 3}, binaries.findByPrimaryKey(PUB, 9, "").getContent());

        // The old and new paths are the same, so the update replaces the content in place.
        Transactions.run("binary-update", tx -> ((BinaryContentDAO) StorageManagerFactory.getDAOForTransaction(PUB, "Binary", tx))
                .update(new BinaryContent(PUB, 9, "", new byte[] {4}), "img/logo.png", "img/logo.png"));
        // The plain DAO sees the committed content [4].
        assertArrayEquals(new byte[] {4}, binaries.findByPrimaryKey(PUB, 9, "").getContent());

        Transactions.run("binary-remove", tx -> {
            ((BinaryContentDAO) StorageManagerFactory.getDAOForTransaction(PUB, "Binary", tx)).remove(PUB, 9, "", "img/logo.png");
            BinaryVariantDAO txVariants = (BinaryVariantDAO) StorageManagerFactory.getDAOForTransaction(PUB, "BinaryVariant", tx);
            txVariants.remove(PUB, 9, "");
            txVariants.remove(PUB, 9, "small");
            ((ItemDAO) StorageManagerFactory.getDAOForTransaction(PUB, "BinaryMeta", tx)).removeBinary(PUB, 9);
        });
        assertNull(binaries.findByPrimaryKey(PUB, 9, ""));
        assertNull(variants.findByURL(PUB, "/img/logo_small.png"));
        assertNull(items.findBinaryByPrimaryKey(PUB, 9));
    }

    private static BinaryMeta meta() {
        BinaryMeta meta = new BinaryMeta();
        meta.setPublicationId(PUB);
        meta.setItemId(9);
        meta.setBinaryType("image/png");
        return meta;
    }

    private static BinaryVariant variant(String variantId, String url) {
        BinaryVariantPK key = new BinaryVariantPK();
        key.setPublicationId(PUB);
        key.setBinaryId(9);
        key.setVariantId(variantId);
        BinaryVariant variant = new BinaryVariant();
        variant.setBinaryVariantId(key);
        // Each variant gets a fresh instance from meta(), not the instance stored in the first
        // transaction.
        variant.setBinaryMeta(meta());
        variant.setBinaryType("image/png");
        // The storage path is derived by dropping the URL's first four characters and prefixing
        // "img": "/img/logo_small.png" gives "/logo_small.png", which becomes
        // "img/logo_small.png".
        variant.setPath("img" + url.substring(4));
        variant.setUrl(url);
        variant.setDescription("logo");
        variant.setStructureGroupId("tcm:13-2-4");
        return variant;
    }
}
