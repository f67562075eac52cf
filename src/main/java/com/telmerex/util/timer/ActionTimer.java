package com.telmerex.util.timer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times named actions and reports their duration at debug level, in the log of the class that runs them.
 */
public class ActionTimer {

    private final Logger log;

    private final Map<String, Long> started = new HashMap<>();

    ActionTimer(Class<?> owner) {
        this.log = LoggerFactory.getLogger(owner);
    }

    public void startAction(String action) {
        started.put(action, System.nanoTime());
    }

    public void stopAndReportAction(String action) {
        Long start = started.remove(action);
        if (start != null && log.isDebugEnabled()) {
            log.debug("{} took {} ms", action, (System.nanoTime() - start) / 1_000_000);
        }
    }
}
