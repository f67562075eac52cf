package com.telmerex.storage.persistence.session.event;

import com.telmerex.storage.model.session.PreviewSession;

/**
 * An implementation of the Event interface which provides details of an event which has occurred against
 * a PreviewSession.
 */
public class PreviewSessionEvent extends Event
{
    private final PreviewSession previewSession;

    /**
     * This is one of START, END or EXTEND. The constructor does not check the value, so any int is
     * accepted.
     */
    private final int eventType;

    public static final int START = 0;

    public static final int END = 1;

    public static final int EXTEND = 2;

    public PreviewSessionEvent(PreviewSession previewSession, int eventType)
    {
        this.previewSession = previewSession;
        this.eventType = eventType;
    }

    public PreviewSession getPreviewSession()
    {
        return previewSession;
    }

    public int getEventType()
    {
        return eventType;
    }
}
