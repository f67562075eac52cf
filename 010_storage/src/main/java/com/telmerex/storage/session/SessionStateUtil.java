/*
 * Sets one object key's state and changed-on-disk flag within a session. The item is fetched
 * through the session manager, both fields are set on it, and it is then passed back to the
 * manager's updateItemForState to be saved.
 */
package com.telmerex.storage.session;

import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.storage.session.model.PreviewSessionItem;

/**
 * Session state util.
 */
public class SessionStateUtil
{
    public static void updateSessionState(PreviewSession session, String objectKey, SessionItemState state,
                                          boolean changedOnDisk) throws SessionHandlingException
    {
        final PreviewSessionItem sessionItem =
            SessionManagerFactory.getSessionManager().getSessionItem(session, objectKey);
        sessionItem.setPreviewSessionState(state.getIntValue());
        sessionItem.setChangedOnDisk(changedOnDisk);
        SessionManagerFactory.getSessionManager().updateItemForState(sessionItem, session);
    }
}
