package com.telmerex.deployer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.broker.Broker;
import com.telmerex.broker.StorageException;
import com.telmerex.broker.components.meta.XMLFileComponentMetaHome;
import com.telmerex.broker.pages.meta.XMLFilePageMetaHome;
import com.telmerex.configuration.Configuration;
import com.telmerex.meta.PageMeta;
import com.telmerex.naming.CDInitialContextFactory;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.dao.PageDAO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * With cd_broker_conf.xml on the class path and the page meta bound to a home that deploymenthandler.xml does not
 * know, pages are deployed through the legacy handler into that home, with their custom meta data, and so are the
 * components bound to a customer's home; the other items through the storage handlers.
 */
class LegacyDeployRouteTest {

    /**
     * Written into test-classes so it is on the class path, and deleted after all tests.
     */
    private static final Path BROKER_CONFIGURATION = Path.of("target/test-classes/cd_broker_conf.xml");

    /** A customer's page meta home. */
    public static class CustomPageMetaHome extends XMLFilePageMetaHome {

        /**
         * Static lists record every create call, in order, for the whole test run.
         */
        static final List<Integer> CREATED = new ArrayList<>();

        static final List<Object> SECTIONS = new ArrayList<>();

        @Override
        public void create(PageMeta pageMeta) throws StorageException {
            CREATED.add(pageMeta.getId());
            // Records null when the page has no custom meta.
            SECTIONS.add(pageMeta.getCustomMeta() == null ? null : pageMeta.getCustomMeta().getFirstValue("section"));
            super.create(pageMeta);
        }
    }

    /** A customer's component meta home, storing as the program's own does. */
    public static class CustomComponentMetaHome extends XMLFileComponentMetaHome {
    }

    @BeforeAll
    static void bindCustomPageMetaHome() throws Exception {
        // Binds PageMeta and ComponentMeta to the customer homes defined here.
        Files.writeString(BROKER_CONFIGURATION, "<Configuration><Bindings><Binding Name=\"PageMeta\" Class=\""
                + CustomPageMetaHome.class.getName() + "\"/><Binding Name=\"ComponentMeta\" Class=\""
                + CustomComponentMetaHome.class.getName() + "\"/></Bindings></Configuration>");
        // the licensed broker binds the homes of cd_broker_conf.xml; without a licence the test does it
        Context context = new CDInitialContextFactory().getInitialContext(new Hashtable<>());
        // Each binding replaces any earlier one under its lower-case name.
        for (Configuration binding : Broker.getInstance().getGlobalConfiguration().getChild("Bindings").getChildren()) {
            context.rebind("java://comp/env/data/" + binding.getAttribute("Name").toLowerCase(),
                    Class.forName(binding.getAttribute("Class")).getDeclaredConstructor().newInstance());
        }
    }

    @AfterAll
    static void removeBrokerConfiguration() throws Exception {
        Files.delete(BROKER_CONFIGURATION);
    }

    @Test
    void pagesGoThroughTheLegacyHandlerIntoTheCustomHome() throws Exception {
        assertTrue(Deployer.deploy(new File("examples/deploy"), new File("target/deployer")));
        // Pages 10, 11 and 13 are created in this order; page 13 has no "section" value.
        assertEquals(List.of(10, 11, 13), CustomPageMetaHome.CREATED);
        assertEquals(Arrays.asList("home", "about", null), CustomPageMetaHome.SECTIONS);
        // Component meta comes back from the customer home with its custom meta.
        assertEquals("greeting", new CustomComponentMetaHome().findByPrimaryKey(3, 20).getCustomMeta().getFirstValue("topic"));
        // Page content and presentation meta still go through the storage handlers.
        assertEquals(Files.readString(new File("examples/deploy/Pages/index.html").toPath()),
                ((PageDAO) StorageManagerFactory.getDAO(3, "Page")).findByPrimaryKey(3, 10).getString());
        assertEquals(21, ((ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(3, "ComponentPresentationMeta"))
                .getComponentPresentationWithHighestPriority(3, 20).getTemplateId());
    }
}
