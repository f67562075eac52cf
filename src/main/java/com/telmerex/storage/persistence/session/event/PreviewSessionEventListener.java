package com.telmerex.storage.persistence.session.event;

import java.util.EventListener;

/**
 * Listener interface which is informed of events related to Preview Sessions.
 */
public interface PreviewSessionEventListener extends EventListener
{
    /**
     * The method which is called by an EventNotifier when an event occurs.
     * 
     * @param event The event that has occurred.
     */
    void sessionEventOccurred(PreviewSessionEvent event);
}
