/*
 * Base type for session events; it holds no data of its own.
 */
package com.telmerex.storage.persistence.session.event;

public class Event
{
    public Event()
    {
    }

}
