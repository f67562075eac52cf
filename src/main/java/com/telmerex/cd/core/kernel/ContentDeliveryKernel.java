/*
 * Starts one Spring application context at construction and hands out its beans by type. The
 * constructor is package-private, so other code gets the kernel through KernelFactory, which
 * creates it once.
 */
package com.telmerex.cd.core.kernel;

import com.telmerex.cd.core.exceptions.TelmerexLifecycleException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The content delivery kernel: a Spring context holding the program's components, found by scanning
 * the com.telmerex packages for {@code @Component} classes.
 */
public class ContentDeliveryKernel {

    private static final Logger LOG = LoggerFactory.getLogger(ContentDeliveryKernel.class);

    private static final String COMPONENT_PACKAGE = "com.telmerex";

    private final AnnotationConfigApplicationContext context;

    ContentDeliveryKernel() throws TelmerexLifecycleException {
        LOG.info("Starting the content delivery kernel");
        try {
            // This constructor both scans the package and refreshes the context, so every
            // component is created here; any BeansException from that becomes a
            // TelmerexLifecycleException.
            context = new AnnotationConfigApplicationContext(COMPONENT_PACKAGE);
        } catch (BeansException e) {
            throw new TelmerexLifecycleException("Unable to start the content delivery kernel", e);
        }
        // Closes the context, and with it its components, when the JVM shuts down.
        context.registerShutdownHook();
    }

    public <T> T getComponent(Class<T> componentClass) throws TelmerexLifecycleException {
        try {
            // Throws a BeansException when no bean, or more than one, has the type; the caller
            // receives it wrapped.
            return context.getBean(componentClass);
        } catch (BeansException e) {
            throw new TelmerexLifecycleException("No component of type " + componentClass.getName(), e);
        }
    }
}
