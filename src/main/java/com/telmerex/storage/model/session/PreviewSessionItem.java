package com.telmerex.storage.model.session;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.persistence.session.SessionItemState;
import com.telmerex.storage.session.model.PreviewSessionItemPK;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * This class represents a server-side session object for a session-based collection of cache items having a shared
 * expiration time.<br/>
 */
@Entity
@Table(name = "PREVIEW_SESSION_ITEMS")
@IdClass(PreviewSessionItemPK.class)
public class PreviewSessionItem extends BaseEntity {

    /** A <code>String</code> value for the session id, used as a PK column. */
    private String previewSessionId;

    /** A <code>String</code> value for the object cache key, used as a PK column */
    private String previewSessionObjectKey;

    /** A <code>String</code> value for the cluster node name that generated the entry (shared PK) */
    private String instanceName;

    /** A <code>String</code> value for the filepath, used as an additional column. */
    private String filePath;

    /** An <code>int</code> value for the state of the cache item. See {@link SessionItemState} */
    private int previewSessionState;

    /**
     * Mapping annotations sit on the getters, not the fields, so JPA reads and writes this entity
     * through its properties. This flag defaults to false until a value is set or loaded.
     */
    private boolean changedOnDisk = false;

    /**
     * Returns the session id.
     * 
     * @return String
     */
    @Id
    @Column(name = "PREVIEW_SESSION_ID")
    public String getPreviewSessionId() {
        // This is one of three key columns. Session id, object key and instance name must line up
        // with the fields of PreviewSessionItemPK.
        return previewSessionId;
    }

    /**
     * Sets the Preview Session Id.
     * 
     * @param previewSessionId
     *            A string representing the session id.
     */
    public void setPreviewSessionId(String previewSessionId) {
        this.previewSessionId = previewSessionId;
    }

    /**
     * Returns the preview session object id.
     * 
     * @return String
     */
    @Id
    @Column(name = "PREVIEW_SESSION_OBJECT_KEY")
    public String getPreviewSessionObjectKey() {
        return previewSessionObjectKey;
    }

    /**
     * Sets the preview session object id.
     * 
     * @param previewSessionObjectKey
     *            String preview session object id.
     */
    public void setPreviewSessionObjectKey(String previewSessionObjectKey) {
        this.previewSessionObjectKey = previewSessionObjectKey;
    }

    /**
     * Returns the instance name.
     * 
     * @return String
     */
    @Id
    @Column(name = "INSTANCE_NAME")
    public String getInstanceName() {
        return instanceName;
    }

    /**
     * Sets the instance name.
     * 
     * @param instanceName
     *            The String representation of a multithreaded instance name in a clustered context.
     */
    public void setInstanceName(String instanceName) {
        // Because the instance name is part of the key, the same session id and object key can be
        // stored once per instance.
        this.instanceName = instanceName;
    }

    /**
     * Returns the filePath for this item.
     * 
     * @return String
     */
    @Column(name = "FILEPATH")
    public String getFilePath() {
        return filePath;
    }

    /**
     * Sets the file path for this cache item.
     * 
     * @param filePath
     *            The filePath to set.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Returns the state of this item.
     * 
     * @return int
     */
    @Column(name = "STATE")
    public int getPreviewSessionState() {
        return previewSessionState;
    }

    /**
     * Sets the state of this cache item.
     * 
     * @param previewSessionState
     *            The state to set.
     */

    public void setPreviewSessionState(int previewSessionState) {
        // The stored int is later passed to SessionItemState.valueOf in toString, so it should be
        // a value that method accepts.
        this.previewSessionState = previewSessionState;
    }

    public void setChangedOnDisk(boolean changedOnDisk) {
        this.changedOnDisk = changedOnDisk;
    }

    @Column(name = "CHANGED_ON_DISK")
    public boolean isChangedOnDisk() {
        return changedOnDisk;
    }

    /**
     * Returns the primary key for this entity.
     *
     * @return The primary key for this entity.
     */
    @Override
    @Transient
    public Object getPK() {
        // A new key object is built from the current fields on each call; any null part is passed
        // through as is.
        return new PreviewSessionItemPK(previewSessionId, previewSessionObjectKey, instanceName);
    }

    /**
     * Marked Transient so JPA does not map it as a column. It always reports a size of 0.
     */
    @Transient
    public int getObjectSize() {
        return 0;
    }

    @Override
    public String toString() {
        // The state is printed through SessionItemState.valueOf rather than as the raw int.
        return String.format("PreviewSessionItem [sessionId=%s, sessionObjectKey=%s, instanceName=%s, filePath=%s, changedOnDisk=%s, state=%s]",
                getPreviewSessionId(), getPreviewSessionObjectKey(), getInstanceName(), getFilePath(),
                isChangedOnDisk(), SessionItemState.valueOf(getPreviewSessionState()));
    }


}
