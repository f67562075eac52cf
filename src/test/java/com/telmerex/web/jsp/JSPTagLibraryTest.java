package com.telmerex.web.jsp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.deployer.Deployer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The example web application's page, with the tags of the tag library, in a running servlet container.
 */
class JSPTagLibraryTest {

    private static Server server;

    @BeforeAll
    static void deployAndStart() throws Exception {
        assertTrue(Deployer.deploy(new File("examples/deploy"), new File("target/deployer")));
        server = ExampleWebApplication.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void pageShowsTheTagsOfTheExamplePublication() throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(ExampleWebApplication.url(server))).build(), HttpResponse.BodyHandlers.ofString());
        String page = response.body();
        assertTrue(response.statusCode() == 200, page);
        assertTrue(page.contains("<div class=\"article\"><h1>Hello</h1>"), page);
        // the XML presentation through the XSLT with the page's own ids, the JSP one included
        assertTrue(page.contains("<div class=\"article\" data-ids=\"3/10/20/22\">Hello</div>"), page);
        assertTrue(page.contains("<p class=\"jsp\">Hello from a JSP component presentation</p>"), page);
        assertTrue(page.contains("<p><a href=\"/about.html\">About us</a></p>"), page);
        assertTrue(page.contains("<p>Archive</p>"), page);
        assertTrue(page.contains("<p></p>"), page);
        assertTrue(page.contains("<p><a href=\"/images/logo_small.png\">Logo</a></p>"), page);
        assertTrue(page.contains("New here?"), page);
        assertFalse(page.contains("Welcome back"), page);
    }
}
