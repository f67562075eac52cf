package com.telmerex.storage;

import com.google.common.base.Preconditions;
import com.telmerex.cd.core.exceptions.TelmerexLifecycleException;
import com.telmerex.cd.core.kernel.ContentDeliveryKernel;
import com.telmerex.cd.core.kernel.KernelFactory;

import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to facilitate registration on the {@link ConfigurationRepositoryMonitor}
 */
public class ConfigurationRepositoryRegister {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationRepositoryRegister.class);

    private static KernelFactory KERNEL_FACTORY = KernelFactory.getInstance();

    /**
     * As the {@link ConfigurationRepositoryMonitor} is responsible for notifying changes in the Configuration Repository,
     * the instance has to be retrieved from the Kernel and the proper observer registered.
     *
     * @param observer The observer to be registered; non null
     */
    public static void register(Observer observer) {
        // A null observer fails with NullPointerException before the kernel is touched.
        Preconditions.checkNotNull(observer, "Observer not provided");
        try {
            final ContentDeliveryKernel kernel = KERNEL_FACTORY.getKernel();
            final ConfigurationRepositoryMonitor configRepoMonitor = (ConfigurationRepositoryMonitor) kernel.getComponent(ConfigurationRepositoryMonitor.class);
            // Observable delivers only notifications made after this call.
            configRepoMonitor.addObserver(observer);
        } catch (TelmerexLifecycleException e) {
            LOG.error("Class '{}' failed to register as observer for changes in the 'Configuration Repository'",
                    observer.getClass().getName(), e);
        }
    }
}
