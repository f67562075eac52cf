/*
 * Entity for a PUBLICATION_MAPPINGS row linking a generated virtual publication id to a real one
 * under a mapping key string. The virtual id is the key and comes from a database sequence when
 * the provider persists the row. getPK returns that id boxed, and toString prints all four fields.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.PublicationMappingEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Maps a virtual publication id, handed out for a mapping key (a preview session, an undo
 * transaction), to the real publication: the PUBLICATION_MAPPINGS table.
 */
@Entity
@Table(name = "PUBLICATION_MAPPINGS")
public class PublicationMapping extends BaseEntityImpl implements PublicationMappingEntity {

    private static final long serialVersionUID = 1L;

    private int namespaceId = 1;

    /**
     * Holds 0 until the provider assigns the sequence value or a caller sets it, so getPK on a
     * new, unsaved mapping returns 0.
     */
    private int virtualPublicationId;

    private int realPublicationId;

    private String mappingKey;

    public PublicationMapping() {
    }

    /**
     * The virtual publication id, generated when the mapping is stored.
     */
    @Override
    @Id
    @Column(name = "VIRTUAL_PUBLICATION_ID", nullable = false)
    @SequenceGenerator(name = "SEQ_PUBLICATION_MAPPINGS", sequenceName = "SEQ_PUBLICATION_MAPPINGS")
    @GeneratedValue(generator = "SEQ_PUBLICATION_MAPPINGS")
    public int getVirtualPublicationId() {
        return virtualPublicationId;
    }

    @Override
    public void setVirtualPublicationId(int virtualPublicationId) {
        this.virtualPublicationId = virtualPublicationId;
    }

    @Override
    @Column(name = "NAMESPACE_ID", nullable = false)
    public int getNamespaceId() {
        return namespaceId;
    }

    @Override
    public void setNamespaceId(int namespaceId) {
        this.namespaceId = namespaceId;
    }

    /**
     * A required column: the real publication that a virtual id stands for, stored as a plain int
     * with no mapped relation to Publication.
     */
    @Override
    @Column(name = "REAL_PUBLICATION_ID", nullable = false)
    public int getRealPublicationId() {
        return realPublicationId;
    }

    @Override
    public void setRealPublicationId(int realPublicationId) {
        this.realPublicationId = realPublicationId;
    }

    /**
     * A required column holding the key string a virtual id was handed out for. The mapping
     * declares no uniqueness on it, so several virtual ids may share one key.
     */
    @Override
    @Column(name = "MAPPING_KEY", nullable = false)
    public String getMappingKey() {
        return mappingKey;
    }

    @Override
    public void setMappingKey(String mappingKey) {
        this.mappingKey = mappingKey;
    }

    @Override
    @Transient
    public Object getPK() {
        return virtualPublicationId;
    }

    @Override
    public String toString() {
        return "PublicationMapping{virtualPublicationId=" + virtualPublicationId + ", realPublicationId="
                + realPublicationId + ", mappingKey='" + mappingKey + "', namespaceId=" + namespaceId + '}';
    }
}
