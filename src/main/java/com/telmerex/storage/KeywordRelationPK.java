/*
 * Embeddable two-part key made of a node id and a keyword item id. The owning entity embeds it,
 * and the persistence provider fills both parts through the annotated getters and the setters.
 * Value equality over both ints lets two key instances that name the same row count as one.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.KeywordRelationPKEntity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a {@link KeywordRelation}: the taxonomy node (its internal id) and the item id of the
 * keyword it relates to.
 */
@Embeddable
public class KeywordRelationPK implements KeywordRelationPKEntity {

    private static final long serialVersionUID = 1L;

    private int nodeId;

    private int keywordToId;

    public KeywordRelationPK() {
    }

    @Override
    @Column(name = "NODE_ID", nullable = false)
    public int getNodeId() {
        return nodeId;
    }

    @Override
    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    @Column(name = "KEYWORD_TO_ID", nullable = false)
    public int getKeywordToId() {
        return keywordToId;
    }

    @Override
    public void setKeywordToId(int keywordToId) {
        this.keywordToId = keywordToId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        KeywordRelationPK that = (KeywordRelationPK) o;
        // Both parts must match: node 3 with keyword 10 equals another node 3 with keyword 10, but
        // not node 3 with keyword 11.
        return nodeId == that.nodeId && keywordToId == that.keywordToId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeId, keywordToId);
    }
}
