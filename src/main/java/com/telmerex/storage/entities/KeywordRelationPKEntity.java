/*
 * Serializable key pairing a node id with a keyword-to id, each readable and settable.
 */
package com.telmerex.storage.entities;

import java.io.Serializable;

/**
 * Interface for storing Keyword relations pair.
 */
public interface KeywordRelationPKEntity extends Serializable {

    public int getNodeId();

    public void setNodeId(int selectedKeywordId);

    public int getKeywordToId();

    public void setKeywordToId(int keywordToId);
}
