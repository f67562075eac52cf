package com.telmerex.cd.core.kernel;

import com.telmerex.cd.core.exceptions.TelmerexLifecycleException;

/**
 * Holds the one content delivery kernel of the process and starts it on first use.
 */
public final class KernelFactory {

    private static final KernelFactory INSTANCE = new KernelFactory();

    private ContentDeliveryKernel kernel;

    private KernelFactory() {
    }

    public static KernelFactory getInstance() {
        return INSTANCE;
    }

    public synchronized ContentDeliveryKernel getKernel() throws TelmerexLifecycleException {
        if (kernel == null) {
            kernel = new ContentDeliveryKernel();
        }
        return kernel;
    }
}
