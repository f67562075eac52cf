package com.telmerex.storage.persistence.session.event;

import java.util.EventListener;

/**
 * Interface to describe objects which need to be able to register listeners and notify them of events.
 * This interface is non-specific but should be implemented for specific event types.
 */
public interface EventNotifier <T extends EventListener, E extends Event>
{
    /**
     * Listeners added here are the ones that notifyListeners delivers events to.
     */
    void addEventListener(T listener);

    void removeEventListener(T listener);

    void notifyListeners(E event);

}
