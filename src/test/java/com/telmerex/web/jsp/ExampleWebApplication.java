/*
 * Starts the example web application in an embedded Jetty server on a free port and builds its
 * base URL. The context serves files from target/storage ahead of examples/web, maps
 * /WEB-INF/classes/ to target/classes and sets up JSP through the Jasper initializer.
 */
package com.telmerex.web.jsp;

import java.io.File;
import java.util.List;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test support: the example web application examples/web in an embedded Jetty, over the test filesystem storage, as
 * {@code mvn jetty:run} starts it (the program's classes are the web application's WEB-INF/classes).
 */
public final class ExampleWebApplication {

    private ExampleWebApplication() {
    }

    /**
     * @return the started server, listening on a free port
     */
    public static Server start() throws Exception {
        // Port 0 lets the system pick a free port; url reads the bound port once the server is
        // running.
        Server server = new Server(0);
        WebAppContext context = new WebAppContext() {
            @Override
            public Resource getResource(String path) throws java.net.MalformedURLException {
                // Paths under /WEB-INF/classes/ resolve into target/classes with the prefix
                // removed; for example, /WEB-INF/classes/a.xml becomes target/classes/a.xml.
                return path.startsWith("/WEB-INF/classes/")
                        ? Resource.newResource(new File("target/classes", path.substring("/WEB-INF/classes/".length())))
                        : super.getResource(path);
            }
        };
        context.setContextPath("/");
        context.setBaseResource(new ResourceCollection(new String[] {"target/storage", "examples/web"}));
        // Parent-first loading makes the context use the classes already on the test classpath.
        context.setParentLoaderPriority(true);
        context.setAttribute("org.eclipse.jetty.containerInitializers", List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        context.addBean(new ServletContainerInitializersStarter(context), true);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static String url(Server server) {
        // Reads the port of the first connector, which is known only after the server has started.
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
    }
}
