package com.telmerex.storage.session;

import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.model.session.PreviewSessionItem;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionItemState;

/**
 * SessionStateUtil contains static methods for session item state utilities.
 */
public class SessionStateUtil {
    /**
     * Updates the state of a session item to the state provided and the changed flag.
     * <P>
     * This method eventually updates the database.
     * </P>
     * @param session The session.
     * @param objectKey The object key.
     * @param state The session item state.
     * @param changedOnDisk The blob is changed compared to a session we already have
     * @throws SessionHandlingException
     */
    public static void updateSessionState(PreviewSession session, String objectKey, SessionItemState state, boolean changedOnDisk)
                                                                                                          throws SessionHandlingException {
        PreviewSessionItem sessionItem = SessionManagerFactory.getSessionManager().getSessionItem(session, objectKey);
        // The state is stored on the item as its integer value, not as the enum.
        sessionItem.setPreviewSessionState(state.getIntValue());
        sessionItem.setChangedOnDisk(changedOnDisk);
        // Both fields are set on the item before this call, so a single update persists the new
        // state and the changed flag together. Moving this above the setters would store the old
        // values.
        SessionManagerFactory.getSessionManager().updateItemForState(sessionItem, session);
    }    
}
