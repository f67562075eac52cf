/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): a processor, which runs the modules configured for one action and phase.
 */
package com.telmerex.deployer;

import com.telmerex.configuration.Configuration;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@code /Deployer/Processors/Processor} of cd_deployer_conf.xml: for packages of its {@code Action} (Deploy,
 * Undeploy, Undo), in its {@code Phase}, it runs its {@code Module} elements in order. Each module class is
 * created with its element and the processor.
 */
public class Processor {

    private static final Logger LOG = LoggerFactory.getLogger(Processor.class);

    private final String action;

    private final ProcessorPhase phase;

    private final List<Module> modules = new ArrayList<>();

    private Processor(String action, ProcessorPhase phase) {
        this.action = action;
        this.phase = phase;
    }

    /**
     * Creates the processors the configuration gives for the action and phase, with their modules.
     *
     * @param deployerConfiguration the root of cd_deployer_conf.xml
     * @throws ProcessingException if a processor's phase or one of its modules cannot be created
     */
    public static List<Processor> getProcessors(Configuration deployerConfiguration, String action, ProcessorPhase phase)
            throws ProcessingException {
        List<Processor> processors = new ArrayList<>();
        Configuration processorsConfiguration = deployerConfiguration.getChild("Processors");
        if (processorsConfiguration == null) {
            return processors;
        }
        for (Configuration processorConfiguration : processorsConfiguration.getChildrenByName("Processor")) {
            ProcessorPhase processorPhase;
            try {
                processorPhase = ProcessorPhase.forConfigurationName(processorConfiguration.getAttribute("Phase", null));
            } catch (IllegalArgumentException e) {
                throw new ProcessingException("Processor configuration " + processorConfiguration + " is not valid", e);
            }
            if (action.equals(processorConfiguration.getAttribute("Action", null)) && processorPhase == phase) {
                Processor processor = new Processor(action, phase);
                for (Configuration moduleConfiguration : processorConfiguration.getChildrenByName("Module")) {
                    processor.modules.add(processor.createModule(moduleConfiguration));
                }
                processors.add(processor);
            }
        }
        return processors;
    }

    public String getAction() {
        return action;
    }

    public ProcessorPhase getPhase() {
        return phase;
    }

    /**
     * Runs the processor's modules on the package, in order.
     */
    public void process(TransportPackage transportPackage) throws ProcessingException {
        for (Module module : modules) {
            LOG.debug("Running module {} ({} {})", module.getClass().getName(), action, phase.getConfigurationName());
            module.process(transportPackage);
        }
    }

    private Module createModule(Configuration moduleConfiguration) throws ProcessingException {
        String className = moduleConfiguration.getAttribute("Class", null);
        if (className == null) {
            throw new ProcessingException("A module of the " + action + " processor has no Class attribute");
        }
        try {
            return (Module) ReflectionUtil.loadClassInstanceWithTypes(className, Module.class,
                    new Class<?>[] {Configuration.class, Processor.class}, new Object[] {moduleConfiguration, this});
        } catch (TelmerexReflectionException e) {
            throw new ProcessingException("Module " + className + " could not be created", e);
        }
    }
}
