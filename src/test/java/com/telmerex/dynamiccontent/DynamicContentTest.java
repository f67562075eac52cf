/*
 * Checks, through the dynamic-content APIs, the example package that the one-time deployment
 * writes into target/deployer: publication lookup by URL or identifier, page and binary meta by
 * URL, assembled component presentations, and XSLT rendering from two processors. Each test reads
 * state that exists only once deployment has succeeded, and the expected values are either
 * literals or files read back from examples/deploy.
 */
package com.telmerex.dynamiccontent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.dcp.ComponentPresentationFactory;
import com.telmerex.dcp.XMLComponentPresentation;
import com.telmerex.deployer.Deployer;
import com.telmerex.dynamiccontent.publication.MappingsResolver;
import com.telmerex.meta.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.XSLTDAO;
import com.telmerex.web.XSLTProcessor;
import com.telmerex.web.jsp.JSPXSLTProcessor;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Dynamic content over the filesystem storage that examples/deploy is deployed into: publications and meta data from
 * URLs (cd_dynamic_conf.xml maps http://localhost:8080/ to publication 3), component presentations and XSLT.
 */
class DynamicContentTest {

    private static final String HOST = "http://localhost:8080";

    @BeforeAll
    static void deployExamplePackage() {
        // A failed deployment fails the whole class at setup, so later lookups do not fail with
        // confusing nulls.
        assertTrue(Deployer.deploy(new File("examples/deploy"), new File("target/deployer")));
    }

    @Test
    void publicationIsResolvedFromUrlOrIdentifier() {
        MappingsResolver resolver = DynamicContent.getInstance().getMappingsResolver();
        assertEquals(3, resolver.getPublicationMappingFromUrl(HOST + "/index.html").getPublicationId());
        // A host with no mapping gives null, not a fallback publication.
        assertNull(resolver.getPublicationMappingFromUrl("http://unknown.example/missing.html"));
        assertEquals(3, DynamicContent.getInstance().getPublicationIdForIdentifier(HOST + "/"));
        // An identifier that maps to no deployed publication is expected to give -1, not to throw.
        assertEquals(-1, DynamicContent.getInstance().getPublicationIdForIdentifier("tcm:0-99-1"));
    }

    @Test
    void metaDataIsFoundByUrl() {
        DynamicMetaRetriever retriever = new DynamicMetaRetriever();
        PageMeta about = retriever.getPageMetaByURL(HOST + "/about.html");
        assertEquals("About", about.getTitle());
        assertEquals(11, about.getId());
        assertEquals(10, retriever.getPageMetaByURL(HOST + "/index.html").getId());
        assertEquals("/images/logo.png", retriever.getBinaryMetaByURL(HOST + "/images/logo.png").getURLPath());
        // Each variant of a binary has its own URL, and the variant id comes from the meta found
        // for that URL.
        assertEquals("small", retriever.getBinaryMetaByURL(HOST + "/images/logo_small.png").getVariantId());
        assertNull(retriever.getPageMetaByURL(HOST + "/missing.html"));
    }

    @Test
    void componentPresentationsAreAssembled() throws Exception {
        // The deployed file is trimmed so that its trailing whitespace does not enter the
        // comparison with the assembled content.
        assertEquals(Files.readString(new File("examples/deploy/ComponentPresentations/tcm_3-20_tcm_3-21-32").toPath()).trim(),
                new ComponentPresentationAssembler(3).getContent("tcm:3-20", "tcm:3-21-32"));
    }

    @Test
    void xmlComponentPresentationIsRenderedWithTheStoredXslt() throws Exception {
        assertEquals(Files.readString(new File("examples/deploy/Templates/tcm_3-22-32").toPath()).trim(),
                ((XSLTDAO) StorageManagerFactory.getDAO(3, "XSLT")).findByPrimaryKey(3, 22).getContent().trim());
        XSLTProcessor processor = new XSLTProcessor();
        // The page URI supplies page id 10, which appears second in data-ids as "3/10/20/22"; the
        // JSP processor at 585 has no page, so the same slot renders as -1.
        processor.initPageURI("tcm:3-10-64");
        assertEquals("<div class=\"article\" data-ids=\"3/10/20/22\">Hello</div>", processor.getString("tcm:3-20", "tcm:3-22-32").trim());
        // The int overload with template 23 is only checked to contain the component's XML, not
        // compared as a whole.
        assertTrue(processor.getString(3, 20, 23).contains("<Article><Title>Hello</Title></Article>"));
        StringWriter out = new StringWriter();
        new JSPXSLTProcessor().apply((XMLComponentPresentation) new ComponentPresentationFactory(3).getComponentPresentation(20, 22),
                new PrintWriter(out, true));
        assertEquals("<div class=\"article\" data-ids=\"3/-1/20/22\">Hello</div>", out.toString().trim());
    }
}
