/*
 * JPA entity for one row of PREVIEW_PUBLICATION_MAPPINGS, linking a preview session id to a
 * publication id stored in PUBLICATION_ID under its own generated int key.
 */
package com.telmerex.storage.session.model;

import com.telmerex.storage.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "PREVIEW_PUBLICATION_MAPPINGS")
public class PreviewSessionPublicationMapping extends BaseEntity {
    private int sessionPublicationId;
    private int realPublicationId;
    private String previewSessionId;

    /**
     * The key comes from the SEQ_PUBLICATION_MAPPINGS sequence when the entity is persisted; since
     * the field is a primitive int, an unsaved mapping reports 0 rather than null.
     */
    @Id
    @SequenceGenerator(name = "SEQ_PUBLICATION_MAPPINGS", sequenceName = "SEQ_PUBLICATION_MAPPINGS")
    @GeneratedValue(generator = "SEQ_PUBLICATION_MAPPINGS")
    @Column(name = "PREVIEW_PUBLICATION_ID", nullable = false)
    public int getSessionPublicationId() {
        return sessionPublicationId;
    }

    public void setSessionPublicationId(int sessionPublicationId) {
        this.sessionPublicationId = sessionPublicationId;
    }

    @Column(name = "PUBLICATION_ID", nullable = false)
    public int getRealPublicationId() {
        return realPublicationId;
    }

    public void setRealPublicationId(int realPublicationId) {
        this.realPublicationId = realPublicationId;
    }

    @Column(name = "PREVIEW_SESSION_ID", nullable = false)
    public String getPreviewSessionId() {
        return previewSessionId;
    }

    public void setPreviewSessionId(String previewSessionId) {
        this.previewSessionId = previewSessionId;
    }

    /**
     * Returns the int key boxed as an Integer, the same value findByPrimaryKey and remove(int)
     * match against.
     */
    @Override
    @Transient
    public Object getPK() {
        return sessionPublicationId;
    }


    /**
     * Always 0 and excluded from the table.
     */
    @Transient
    public int getObjectSize() {
        return 0;
    }

}
