/*
 * Exercises component 3 of publication 12 with two templates on the filesystem storage. It stores
 * the component and template metadata, links them through presentation metadata, and writes an XML
 * presentation that it then updates and removes. Writes run in Transactions.run blocks with DAOs
 * bound to the transaction id, and the plain factory DAOs read the results after each commit. The
 * static item helper fills the fields that every item needs, and the binary and page tests use it
 * too.
 */
package com.telmerex.storage.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Components, templates and component presentations, with their metadata, through the filesystem DAOs.
 */
class FSComponentPresentationStorageTest {

    /**
     * This publication id is not used by any other filesystem test class.
     */
    private static final int PUB = 12;

    private static final ComponentPresentationTypeEnum XML = ComponentPresentationTypeEnum.XML;

    @Test
    void componentPresentationsAreStoredFoundByPriorityAndFormatUpdatedAndRemoved() throws Exception {
        Transactions.run("cp-create", tx -> {
            ItemDAO items = (ItemDAO) StorageManagerFactory.getDAOForTransaction(PUB, "ItemMeta", tx);
            items.store(item(new ComponentMeta(), 3, 16, "News", PUB));
            // Template 4 has priority 200 and XML output; template 5 has priority 100 and HTML
            // output. The priority and format lookups below therefore pick different templates.
            TemplateMeta xml = template(4, 200, "XML");
            TemplateMeta html = template(5, 100, "HTML");
            items.store(xml);
            items.store(html);
            ComponentPresentationMetaDAO metas =
                    (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(PUB, "ComponentPresentationMeta", tx);
            // Each meta ties component 3 to one template and copies that template's output format.
            metas.store(meta(xml));
            metas.store(meta(html));
            ((ComponentPresentationDAO) StorageManagerFactory.getDAOForTransaction(PUB, "ComponentPresentation", tx))
                    .create(new ComponentPresentation(PUB, 3, 4, bytes("<news>v1</news>")), XML);
        });
        ItemDAO items = (ItemDAO) StorageManagerFactory.getDAO(PUB, "ItemMeta");
        ComponentPresentationMetaDAO metas = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(PUB, "ComponentPresentationMeta");
        ComponentPresentationDAO cps = (ComponentPresentationDAO) StorageManagerFactory.getDAO(PUB, "ComponentPresentation");
        assertEquals("News", items.findByPrimaryKey(PUB, 3).getTitle());
        // Highest priority gives template 4 and lowest gives template 5, so the larger number (200
        // over 100) counts as the higher priority.
        assertEquals(4, metas.getComponentPresentationWithHighestPriority(PUB, 3).getTemplateId());
        assertEquals(5, metas.getComponentPresentationWithLowestPriority(PUB, 3).getTemplateId());
        // Selecting by the format "HTML" finds template 5, whatever its priority.
        assertEquals(5, metas.getComponentPresentationWithOutputFormat(PUB, 3, "HTML").getTemplateId());
        // Only template 4 has content, keyed by component, template and the XML type.
        assertEquals("<news>v1</news>", text(cps.getComponentPresentation(PUB, 3, 4, XML)));

        // The update replaces the XML under the same key, and the plain DAO then reads v2.
        Transactions.run("cp-update", tx -> ((ComponentPresentationDAO) StorageManagerFactory
                .getDAOForTransaction(PUB, "ComponentPresentation", tx))
                .update(new ComponentPresentation(PUB, 3, 4, bytes("<news>v2</news>")), XML));
        assertEquals("<news>v2</news>", text(cps.getComponentPresentation(PUB, 3, 4, XML)));

        // The presentation content, both presentation metas and the component metadata go in one
        // transaction. The two template metadata items are left in place.
        Transactions.run("cp-remove", tx -> {
            ((ComponentPresentationDAO) StorageManagerFactory.getDAOForTransaction(PUB, "ComponentPresentation", tx))
                    .remove(PUB, 3, 4, XML);
            ComponentPresentationMetaDAO txMetas =
                    (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(PUB, "ComponentPresentationMeta", tx);
            txMetas.remove(PUB, 3, 4);
            txMetas.remove(PUB, 3, 5);
            ((ItemDAO) StorageManagerFactory.getDAOForTransaction(PUB, "ItemMeta", tx)).remove(PUB, 3);
        });
        assertNull(cps.getComponentPresentation(PUB, 3, 4, XML));
        // The meta for template 4 is gone; the lookup takes publication, component and template.
        assertNull(metas.findByPrimaryKey(PUB, 3, 4));
        assertNull(items.findByPrimaryKey(PUB, 3));
    }

    /**
     * Fills the common item fields and uses one timestamp for all four dates, with trustee
     * "editor" and version 1.0. It returns the same instance it was given, so callers can pass
     * ComponentMeta or TemplateMeta and keep that type.
     */
    static <T extends ItemMeta> T item(T item, int id, int type, String title, int publicationId) {
        item.setPublicationId(publicationId);
        item.setItemId(id);
        item.setItemType(type);
        item.setTitle(title);
        item.setTrustee("editor");
        item.setOwningPublication(publicationId);
        item.setMajorVersion(1);
        item.setMinorVersion(0);
        Date now = new Date();
        item.setCreationDate(now);
        item.setModificationDate(now);
        item.setInitialPublishDate(now);
        item.setLastPublishDate(now);
        return item;
    }

    private static TemplateMeta template(int id, int priority, String outputFormat) {
        // Templates are stored as item type 32 and titled by id, so id 4 becomes "Template 4".
        TemplateMeta template = item(new TemplateMeta(), id, 32, "Template " + id, PUB);
        template.setPriority(priority);
        template.setOutputFormat(outputFormat);
        return template;
    }

    /**
     * Builds the presentation meta linking component 3 to the given template, with UTF-8 as its
     * encoding.
     */
    private static ComponentPresentationMeta meta(TemplateMeta template) {
        ComponentPresentationMeta meta = new ComponentPresentationMeta();
        meta.setPublicationId(PUB);
        meta.setComponentId(3);
        meta.setTemplateId(template.getItemId());
        meta.setTemplateMeta(template);
        meta.setOutputFormat(template.getOutputFormat());
        meta.setEncoding("UTF-8");
        return meta;
    }

    /**
     * UTF-8 is used both here and in text(), so the XML round-trips through the byte content
     * unchanged.
     */
    private static byte[] bytes(String content) {
        return content.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(ComponentPresentation cp) {
        return new String(cp.getContent(), StandardCharsets.UTF_8);
    }
}
