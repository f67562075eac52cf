/*
 * Takes schema 8 and XSLT 6 of publication 14 through create, update and remove on the filesystem
 * storage, and shows that a publication stored there is not read back. A second test starts from a
 * committed schema, then lets a transaction write a new schema and an XSLT before throwing. It
 * verifies that Transactions.run rolled the transaction back, so neither write is visible. Both
 * tests write the same schema key, so the rollback test's setup overwrites whatever the first test
 * left.
 */
package com.telmerex.storage.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telmerex.storage.Publication;
import com.telmerex.storage.Schema;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.dao.PublicationDAO;
import com.telmerex.storage.dao.SchemaDAO;
import com.telmerex.storage.dao.XSLTDAO;

import org.junit.jupiter.api.Test;

/**
 * Schemas, XSLT and publications through the filesystem DAOs, and a transaction that rolls back.
 */
class FSSchemaStorageTest {

    /**
     * This publication id differs from the ids used by the other filesystem test classes.
     */
    private static final int PUB = 14;

    @Test
    void schemaAndXsltAreStoredUpdatedAndRemovedAndPublicationsAreNotKept() throws Exception {
        // The schema is written with update even when it is first created, while the XSLT uses
        // store.
        Transactions.run("schema-create", tx -> {
            ((SchemaDAO) StorageManagerFactory.getDAOForTransaction(PUB, "Schema", tx)).update(schema("<xsd:schema/>"));
            ((XSLTDAO) StorageManagerFactory.getDAOForTransaction(PUB, "XSLT", tx)).store(xslt("<xsl:stylesheet/>"));
            ((PublicationDAO) StorageManagerFactory.getDAOForTransaction(PUB, "Publication", tx)).store(publication());
        });
        SchemaDAO schemas = (SchemaDAO) StorageManagerFactory.getDAO(PUB, "Schema");
        XSLTDAO xslts = (XSLTDAO) StorageManagerFactory.getDAO(PUB, "XSLT");
        assertEquals("<xsd:schema/>", schemas.findByPrimaryKey(PUB, 8).getSchemaContent());
        assertEquals("<xsl:stylesheet/>", xslts.findByPrimaryKey(PUB, 6).getContent());
        // The publication was stored in the same committed transaction, yet findById returns null.
        assertNull(((PublicationDAO) StorageManagerFactory.getDAO(PUB, "Publication")).findById(PUB));

        Transactions.run("schema-update", tx -> {
            ((SchemaDAO) StorageManagerFactory.getDAOForTransaction(PUB, "Schema", tx)).update(schema("<xsd:schema id='2'/>"));
            ((XSLTDAO) StorageManagerFactory.getDAOForTransaction(PUB, "XSLT", tx)).update(xslt("<xsl:stylesheet id='2'/>"));
        });
        assertEquals("<xsd:schema id='2'/>", schemas.findByPrimaryKey(PUB, 8).getSchemaContent());
        assertEquals("<xsl:stylesheet id='2'/>", xslts.findByPrimaryKey(PUB, 6).getContent());

        // Only the XSLT is removed; schema 8 stays and the other test overwrites it.
        Transactions.run("schema-remove", tx -> ((XSLTDAO) StorageManagerFactory.getDAOForTransaction(PUB, "XSLT", tx)).remove(PUB, 6));
        assertNull(xslts.findByPrimaryKey(PUB, 6));
    }

    @Test
    void rolledBackTransactionLeavesTheStorageAsItWas() throws Exception {
        Transactions.run("rollback-setup", tx ->
                ((SchemaDAO) StorageManagerFactory.getDAOForTransaction(PUB, "Schema", tx)).update(schema("<v1/>")));
        // The work throws after both writes, and Transactions.run rolls back and rethrows, which
        // assertThrows catches.
        assertThrows(IllegalStateException.class, () -> Transactions.run("rollback", tx -> {
            ((SchemaDAO) StorageManagerFactory.getDAOForTransaction(PUB, "Schema", tx)).update(schema("<v2/>"));
            ((XSLTDAO) StorageManagerFactory.getDAOForTransaction(PUB, "XSLT", tx)).store(xslt("<new/>"));
            throw new IllegalStateException("deploy failed");
        }));
        // The schema still holds v1 from the setup transaction.
        assertEquals("<v1/>", ((SchemaDAO) StorageManagerFactory.getDAO(PUB, "Schema")).findByPrimaryKey(PUB, 8).getSchemaContent());
        // XSLT 6 is absent whichever test runs first, because the schema test removes it at its
        // end and the rolled-back store leaves nothing.
        assertNull(((XSLTDAO) StorageManagerFactory.getDAO(PUB, "XSLT")).findByPrimaryKey(PUB, 6));
    }

    private static Schema schema(String content) {
        Schema schema = new Schema();
        schema.setPublicationId(PUB);
        schema.setSchemaId(8);
        schema.setTitle("Article");
        schema.setSchemaContent(content);
        return schema;
    }

    private static XSLTContent xslt(String content) {
        // The current time is taken on each call, so every XSLT built here carries a fresh
        // timestamp.
        return new XSLTContent(1, PUB, 6, System.currentTimeMillis(), content);
    }

    private static Publication publication() {
        Publication publication = new Publication();
        publication.setId(PUB);
        publication.setTitle("Web site");
        return publication;
    }
}
