package com.telmerex.storage.model.session;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.PublicationMapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * This class represents a session-based collection of cache items having a shared expiration time.<br/>
 *
 */
@Entity
@Table(name = "PREVIEW_SESSIONS")
public class PreviewSession extends BaseEntity {

    /** Id of the session. */
    private String previewSessionId;

    /** Expiration date of the object. */
    private Date expirationDate;

    /** A <code>List</code> of PreviewSessionItem objects for this session. */
    private List<PreviewSessionItem> previewSessionItems = new ArrayList<>();

    /** A <code>List</code> of Publication Mappings for this session. */
    private List<PublicationMapping> publicationMappings = new ArrayList<>();

    /**
     * Returns the session id.
     * 
     * @return A string representing the session id.
     */
    @Id
    @Column(name = "PREVIEW_SESSION_ID ", nullable = false)
    public String getPreviewSessionId() {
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
     * Returns the expiration date of the session.
     * 
     * @return Date session expiration date.
     */
    @Column(name = "EXPIRATION_DATE", nullable = false)
    public Date getExpirationDate() {
        // Mapping annotations sit on the getters, so JPA uses property access and reads and writes
        // through these accessors. The expiration column is non-nullable, so it must be set before
        // storing; both expiry queries in JPAPreviewSessionDAO compare against it.
        return expirationDate;
    }

    /**
     * Sets the expiration date of the session.
     * 
     * @param expirationDate
     *            expirationDate to set.
     */
    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Returns a <code>List</code> of <code>PreviewSessionItem</code>objects in this Preview Session.
     * 
     * @return List<PreviewSessionItem> of session items
     */
    @Transient
    public List<PreviewSessionItem> getPreviewSessionItems() {
        // Not persisted. A loaded session starts with the empty list from the field initialiser,
        // and the caller has to fill it.
        return previewSessionItems;
    }

    /**
     * Sets the <code>List</code>of PreviewSessionItem objects that make up a session.
     * 
     * @param previewSessionItems
     *            List<PreviewSessionItem> to set.
     */
    public void setPreviewSessionItems(List<PreviewSessionItem> previewSessionItems) {
        this.previewSessionItems = previewSessionItems;
    }

    /**
     * Like the item list, the mappings are not columns of PREVIEW_SESSIONS. They start empty and
     * live only in memory.
     */
    @Transient
    public List<PublicationMapping> getPublicationMappings() {
        return publicationMappings;
    }

    /**
     * Keeps the given list reference as is, including null, so later getters return that same
     * list.
     */
    public void setPublicationMappings(List<PublicationMapping> publicationMappings) {
        this.publicationMappings = publicationMappings;
    }

    /**
     * Returns the primary key for this entity.
     * 
     * @return The primary key for this entity.
     */
    @Override
    @Transient
    public Object getPK() {
        // The key is the String session id, not an Integer, so SessionItemStateUtil.buildObjectKey
        // describes it through its bean properties rather than the pk= form.
        return previewSessionId;
    }

    /**
     * Marked transient so JPA does not map it to a column. It always reports 0 for this entity.
     */
    @Transient
    public int getObjectSize() {
        return 0;
    }

    /**
     * Only the id and expiration are printed, so the DAO debug logs never walk the item or mapping
     * lists.
     */
    @Override
    public String toString() {
        return String.format("PreviewSession [sessionId=%s, expirationDate=%s]",
                getPreviewSessionId(), getExpirationDate());
    }
}
