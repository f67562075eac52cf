package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;

import java.io.Serializable;

/**
 * Interface for storing Keyword Meta information in storage.
 */
public interface KeywordMetaEntity extends Serializable, ItemMetaEntity {
    /**
     * The keyword is referred to here by its name string, not by a numeric id.
     */
    public String getKeywordName();

    public void setKeywordName(String keywordName);
}
