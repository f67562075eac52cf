package com.telmerex.util.timer;

/**
 * Makes the timers that report how long the actions of a class take.
 */
public final class ActionTimerFactory {

    private final Class<?> owner;

    private ActionTimerFactory(Class<?> owner) {
        this.owner = owner;
    }

    public static ActionTimerFactory createActionTimer(Class<?> owner) {
        return new ActionTimerFactory(owner);
    }

    public ActionTimer createTimer() {
        return new ActionTimer(owner);
    }
}
