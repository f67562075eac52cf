package com.telmerex.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.broker.binaries.meta.BinaryMetaHome;
import com.telmerex.broker.componentpresentations.ComponentPresentationHome;
import com.telmerex.broker.components.meta.ComponentMetaHome;
import com.telmerex.broker.components.meta.ComponentMetaImpl;
import com.telmerex.broker.linking.LinkInfoHome;
import com.telmerex.broker.pages.PageHome;
import com.telmerex.broker.pages.meta.PageMetaHome;
import com.telmerex.broker.querying.MetadataType;
import com.telmerex.deployer.Deployer;
import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.NameValuePair;
import com.telmerex.naming.CDInitialContextFactory;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The legacy broker homes, looked up through JNDI, read what the Deployer stand-in deployed into the filesystem storage.
 */
class LegacyBrokerHomesTest {

    /**
     * Publication id under which the example package's items are looked up and stored here.
     */
    private static final int PUB = 3;

    private static Context context;

    @BeforeAll
    static void deployAndLookUp() throws Exception {
        // The homes read what this deploy writes, so it runs once before all tests; true means the
        // package was deployed, with transaction files under target/deployer.
        assertTrue(Deployer.deploy(new File("examples/deploy"), new File("target/deployer")));
        Hashtable<String, String> env = new Hashtable<>();
        // With this property set, the InitialContext hands its lookups to the context that
        // CDInitialContextFactory creates.
        env.put(Context.INITIAL_CONTEXT_FACTORY, CDInitialContextFactory.class.getName());
        context = new InitialContext(env);
    }

    private static Object home(String name) throws Exception {
        return context.lookup("java://comp/env/data/" + name);
    }

    @Test
    void homesFindTheDeployedItems() throws Exception {
        // Page 10 must give back the whole text of index.html, unchanged.
        assertEquals(Files.readString(new File("examples/deploy/Pages/index.html").toPath()),
                ((PageHome) home("page")).findByPrimaryKey(PUB, 10).getString());
        assertEquals("About", ((PageMetaHome) home("pagemeta")).findByURL(PUB, "/about.html").getTitle());
        assertTrue(((ComponentPresentationHome) home("textcomponentpresentation")).getComponentPresentation(PUB, 20, 21)
                .getContent().contains("Hello"));
        assertEquals("Hello article", ((ComponentMetaHome) home("componentmeta")).findByPrimaryKey(PUB, 20).getTitle());
        // The binary meta is found by a TCDURI of publication 3, item 30 and variant "small"; the
        // expected URL path is the small variant's.
        assertEquals("/images/logo_small.png", ((BinaryMetaHome) home("binarymeta"))
                .findByPrimaryKey(new TCDURI(PUB, 481036337168L, 30, "small")).getURLPath());
        // The first link info of page 10 must point to component 20.
        assertEquals(20, ((LinkInfoHome) home("linkinfo")).findByPage(PUB, 10).get(0).getComponentId());
    }

    @Test
    void componentMetaWithOversizedCustomMetaIsRefused() throws Exception {
        // This home comes from HomeFactory by a numeric identifier instead of the JNDI context.
        ComponentMetaHome home = (ComponentMetaHome) HomeFactory.findHome(206158430224L);
        // Each "x" is one byte in UTF-8, so 3401 characters are one byte over the limit that the
        // error message names; the store must fail.
        assertTrue(assertThrows(StorageException.class, () -> home.store(componentMeta(41, "x".repeat(3401))))
                .getMessage().contains("3400 bytes"));
        // Exactly 3400 bytes is accepted, and the stored item can then be found by id 42.
        home.store(componentMeta(42, "x".repeat(3400)));
        assertEquals("Component 42", home.findByPrimaryKey(PUB, 42).getTitle());
    }

    private static ComponentMetaImpl componentMeta(int id, String summary) {
        ComponentMetaImpl meta = new ComponentMetaImpl();
        meta.setId(id);
        meta.setPublicationId(PUB);
        meta.setTitle("Component " + id);
        // The custom meta holds one string field, "summary", under "Metadata", and its second map
        // is empty.
        meta.setCustomMeta(new CustomMeta("Metadata", Collections.singletonMap("summary",
                new NameValuePair("summary", MetadataType.STRING, summary)), Collections.emptyMap()));
        return meta;
    }
}
