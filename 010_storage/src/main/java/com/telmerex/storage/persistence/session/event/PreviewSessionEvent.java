package com.telmerex.storage.persistence.session.event;

import com.telmerex.storage.session.model.PreviewSession;

/**
 * Session event that provides information related to a preview session.
 * 
 *
 */
public class PreviewSessionEvent extends Event {

	/**
	 * Stored as passed; the constructor accepts null.
	 */
	private final PreviewSession previewSession;
    
    /**
     * Not checked by the constructor: any int is stored, so only START, END or EXTEND match the
     * constants below.
     */
    private final int eventType;
    
    /** Constant specifying that this event is related to a session start (or registration). */
    public static final int START = 0;
    /** Constant specifying that this event is related to a session end (or de-registration). */
    public static final int END = 1;
    /** Constant specifying that this event is related to a session extension (TTL increase). */
    public static final int EXTEND = 2;
    
	/**
	 * Constructor for the PreviewSessionEvent class.
	 * 
	 * @param previewSession The concerned preview session.
	 * @param eventType One of the pre-defined event type.
	 */
	public PreviewSessionEvent(PreviewSession previewSession, int eventType) {
		
	    this.previewSession = previewSession;
        this.eventType = eventType;
	}

	/**
	 * @return the concerned preview session.
	 */
	public PreviewSession getPreviewSession() {
		return previewSession;
	}
	
    /**
     * @return one of the pre-defined event types.
     */
	public int getEventType() {
        return eventType;
    }

	
}
