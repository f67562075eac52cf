/*
 * Deploys the example package, then assembles page 13 of publication 3 and checks that its TCDL
 * tags were rendered: the heading, an embedded article, link text, and no leftover tcdl markup. A
 * second test sends single fragments to the TCDL processor to see which tags are kept, dropped or
 * refused.
 */
package com.telmerex.dynamiccontent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.deployer.Deployer;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.tcdl.TCDLMode;
import com.telmerex.tcdl.TCDLProcessor;

import java.io.File;
import java.io.StringWriter;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pages of the filesystem storage are assembled with their TCDL tags rendered.
 */
class PageContentAssemblerTest {

    @BeforeAll
    static void deployExamplePackage() {
        assertTrue(Deployer.deploy(new File("examples/deploy"), new File("target/deployer")));
    }

    @Test
    void pageIsAssembledWithItsTagsRendered() {
        // Each assertion passes the page as its message, so a failure shows the assembled text.
        String page = new PageContentAssembler().getContent("tcm:3-13-64");
        assertTrue(page.contains("<h1>News (news)</h1>"), page);
        assertTrue(page.contains("<div class=\"article\"><h1>Hello</h1>"), page);
        assertTrue(page.contains("<p>See About.</p>"), page);
        // No "tcdl:" prefix may remain, so every tag on the page must have been handled.
        assertFalse(page.contains("tcdl:"), page);
        // Text that only a request-time tag would produce must not appear in the assembled page.
        assertFalse(page.contains("request time"), page);
        // without a visitor no tracking key can reach the target group's condition
        assertFalse(page.contains("news reader"), page);
    }

    @Test
    void tagsAreBoundOrRefused() throws Exception {
        StringWriter out = new StringWriter();
        // The unknown tag is written back with its attribute and its text "x", but the nested
        // tcdl:Comment and its text "y" are dropped.
        TCDLProcessor.getInstance().process("tcm:3-13-64", "<tcdl:Unknown a=\"1\">x<tcdl:Comment>y</tcdl:Comment></tcdl:Unknown>",
                Map.of(), out, TCDLMode.RENDER, "");
        assertTrue(out.toString().equals("<tcdl:Unknown a=\"1\">x</tcdl:Unknown>"), out.toString());
        // A ContextProperty tag with only a value attribute makes processing throw
        // ProcessingException instead of writing output.
        assertThrows(ProcessingException.class, () -> TCDLProcessor.getInstance().process("tcm:3-13-64",
                "<tcdl:ContextProperty value=\"v\"/>", Map.of(), new StringWriter(), TCDLMode.RENDER, ""));
        // A Comment tag that is never closed is refused in the same way.
        assertThrows(ProcessingException.class, () -> TCDLProcessor.getInstance().process("tcm:3-13-64",
                "<tcdl:Comment>open", Map.of(), new StringWriter(), TCDLMode.RENDER, ""));
    }
}
