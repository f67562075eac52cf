/*
 * Composite key class for PreviewSessionItem, named by its @IdClass, with the same three
 * properties as the entity's @Id getters. JPA uses it to identify items, and getPK builds a new
 * one per call, so equality and hashing decide which items count as the same.
 */
package com.telmerex.storage.session.model;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Id;

@Embeddable
public class PreviewSessionItemPK implements Serializable
{
    /**
     * Fixed version id so serialized keys stay compatible while the fields stay the same.
     */
    private static final long serialVersionUID = 9020945493709142970L;

    private String previewSessionId;

    private String previewSessionObjectKey;

    private String instanceName;

    /**
     * JPA needs a no-argument constructor to instantiate key objects.
     */
    public PreviewSessionItemPK()
    {
    }

    public PreviewSessionItemPK(String previewSessionId, String previewSessionObjectKey, String instanceName)
    {
        this.previewSessionId = previewSessionId;
        this.previewSessionObjectKey = previewSessionObjectKey;
        this.instanceName = instanceName;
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

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false without a separate check.
        if (!(obj instanceof PreviewSessionItemPK))
        {
            return false;
        }
        PreviewSessionItemPK other = (PreviewSessionItemPK) obj;
        // Objects.equals treats two nulls as equal: ("s1","k",null) equals ("s1","k",null) but not
        // ("s1","k","A").
        return Objects.equals(previewSessionId, other.previewSessionId)
                && Objects.equals(previewSessionObjectKey, other.previewSessionObjectKey)
                && Objects.equals(instanceName, other.instanceName);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields equals compares, so equal keys always hash alike, as
        // hash-based collections require.
        return Objects.hash(previewSessionId, previewSessionObjectKey, instanceName);
    }
}
