/*
 * JPA entity for one row of PREVIEW_SESSIONS: a session id and a required expiration date. It also
 * carries in-memory lists of items and publication mappings that are marked transient, so they are
 * neither saved nor loaded with the row; the shown queries that fetch such rows for a session are
 * the findBySessionId methods of the item and mapping DAOs.
 */
package com.telmerex.storage.session.model;

import com.telmerex.storage.BaseEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "PREVIEW_SESSIONS")
public class PreviewSession extends BaseEntity {
    private String previewSessionId;

    private Date expirationDate;

    /**
     * Starts as an empty list, so a new session reports no items rather than null until a setter
     * replaces it.
     */
    private List<PreviewSessionItem> previewSessionItems = new ArrayList<>();

    private List<PreviewSessionPublicationMapping> previewSessionPublicationMappings = new ArrayList<>();

    @Id
    @Column(name = "PREVIEW_SESSION_ID ", nullable = false)
    public String getPreviewSessionId() {
        return previewSessionId;
    }

    public void setPreviewSessionId(String previewSessionId) {
        this.previewSessionId = previewSessionId;
    }

    @Column(name = "EXPIRATION_DATE", nullable = false)
    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    @Transient
    public List<PreviewSessionItem> getPreviewSessionItems() {
        return previewSessionItems;
    }

    public void setPreviewSessionItems(List<PreviewSessionItem> previewSessionItems) {
        this.previewSessionItems = previewSessionItems;
    }

    @Transient
    public List<PreviewSessionPublicationMapping> getPreviewSessionPublicationMappings() {
        return previewSessionPublicationMappings;
    }

    public void setPreviewSessionPublicationMappings(List<PreviewSessionPublicationMapping> previewSessionPublicationMappings) {
        this.previewSessionPublicationMappings = previewSessionPublicationMappings;
    }

    @Override
    @Transient
    public Object getPK() {
        return previewSessionId;
    }


    @Transient
    public int getObjectSize() {
        return 0;
    }

    @Override
    public String toString() {
        return String.format("PreviewSession [sessionId=%s, expirationDate=%s]",
                getPreviewSessionId(), getExpirationDate());
    }
}
