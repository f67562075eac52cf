/*
 * JPA entity for one row of PREVIEW_SESSION_ITEMS, identified by the three @Id properties session
 * id, object key and instance name, which PreviewSessionItemPK mirrors. Alongside the key it
 * stores a file path, an int state and a changed-on-disk flag. Because the mapping annotations sit
 * on getters, JPA reads and writes the row through these getter and setter pairs.
 */
package com.telmerex.storage.session.model;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.persistence.session.SessionItemState;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "PREVIEW_SESSION_ITEMS")
@IdClass(PreviewSessionItemPK.class)
public class PreviewSessionItem extends BaseEntity
{
    private String previewSessionId;

    private String previewSessionObjectKey;

    private String instanceName;

    private String filePath;

    /**
     * Stored as a raw int; toString converts it through SessionItemState.valueOf for display.
     */
    private int previewSessionState;

    /**
     * Defaults to false for items built with the no-argument constructor.
     */
    private boolean changedOnDisk = false;


    public PreviewSessionItem()
    {
    }

    @Id
    @Column(name = "PREVIEW_SESSION_ID")
    public String getPreviewSessionId()
    {
        return previewSessionId;
    }

    public void setPreviewSessionId(String previewSessionId)
    {
        this.previewSessionId = previewSessionId;
    }

    @Id
    @Column(name = "PREVIEW_SESSION_OBJECT_KEY")
    public String getPreviewSessionObjectKey()
    {
        return previewSessionObjectKey;
    }


    public void setPreviewSessionObjectKey(String previewSessionObjectKey)
    {
        this.previewSessionObjectKey = previewSessionObjectKey;
    }

    @Id
    @Column(name = "INSTANCE_NAME")
    public String getInstanceName()
    {
        return instanceName;
    }


    public void setInstanceName(String instanceName)
    {
        this.instanceName = instanceName;
    }

    @Column(name = "FILEPATH")
    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    @Column(name = "STATE")
    public int getPreviewSessionState()
    {
        return previewSessionState;
    }

    public void setPreviewSessionState(int previewSessionState)
    {
        this.previewSessionState = previewSessionState;
    }

    public void setChangedOnDisk(boolean changedOnDisk) {
        this.changedOnDisk = changedOnDisk;
    }

    /**
     * Annotated on the is-getter, so the flag is persisted in CHANGED_ON_DISK like the other
     * columns.
     */
    @Column(name = "CHANGED_ON_DISK")
    public boolean isChangedOnDisk() {
        return changedOnDisk;
    }

    /**
     * Builds a fresh key object from the three id fields on each call, so two calls return equal
     * but distinct instances; a field left null stays null in the key.
     */
    @Override
    @Transient
    public Object getPK()
    {
        return new PreviewSessionItemPK(previewSessionId, previewSessionObjectKey, instanceName);
    }

    @Transient
    public int getObjectSize()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        return String.format(
                "PreviewSessionItem [sessionId=%s, sessionObjectKey=%s, instanceName=%s, filePath=%s, changedOnDisk=%s, state=%s]",
                getPreviewSessionId(), getPreviewSessionObjectKey(), getInstanceName(),
                getFilePath(), isChangedOnDisk(), SessionItemState.valueOf(getPreviewSessionState()));
    }
}
