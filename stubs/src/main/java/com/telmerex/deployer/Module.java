/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the base class of the modules it loads.
 */
package com.telmerex.deployer;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.transport.transportpackage.TransportPackage;

/**
 * A deployer module, named by a {@code Module Class="..."} element of a processor in cd_deployer_conf.xml. The
 * deployer creates it with that element and its processor, then hands it each package the processor runs on;
 * the module adds its work to the transaction on the thread ({@code LocalThreadTransaction}).
 */
public abstract class Module {

    private final Configuration configuration;

    private final Processor processor;

    /**
     * @param configuration the module's element in cd_deployer_conf.xml
     * @param processor the processor that runs the module
     * @throws ConfigurationException if the module's configuration is not usable
     */
    public Module(Configuration configuration, Processor processor) throws ConfigurationException {
        this.configuration = configuration;
        this.processor = processor;
    }

    protected Configuration getConfiguration() {
        return configuration;
    }

    protected Processor getProcessor() {
        return processor;
    }

    /**
     * Processes the package.
     *
     * @param data the transport package
     * @throws ProcessingException if the package cannot be processed; the transaction is then rolled back
     */
    public abstract void process(TransportPackage data) throws ProcessingException;
}
