/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the phases in which it runs its processors.
 */
package com.telmerex.deployer;

/**
 * The phases of deploying a package, in the order they run. A processor in cd_deployer_conf.xml names its
 * phase in its {@code Phase} attribute; one without it runs in the processing phase.
 */
public enum ProcessorPhase {

    PRE_TRANSACTION("pre-transaction"),
    PRE_PROCESSING("pre-processing"),
    PROCESSING("processing"),
    POST_PROCESSING("post-processing"),
    POST_TRANSACTION("post-transaction");

    private final String configurationName;

    ProcessorPhase(String configurationName) {
        this.configurationName = configurationName;
    }

    /**
     * @return the name of the phase in cd_deployer_conf.xml
     */
    public String getConfigurationName() {
        return configurationName;
    }

    /**
     * @param configurationName the {@code Phase} attribute of a processor; null or empty for none
     * @return the phase of that name, PROCESSING when none is given
     * @throws IllegalArgumentException if no phase has that name
     */
    public static ProcessorPhase forConfigurationName(String configurationName) {
        if (configurationName == null || configurationName.isEmpty()) {
            return PROCESSING;
        }
        for (ProcessorPhase phase : values()) {
            if (phase.configurationName.equals(configurationName)) {
                return phase;
            }
        }
        throw new IllegalArgumentException("Unknown processor phase: " + configurationName);
    }
}
