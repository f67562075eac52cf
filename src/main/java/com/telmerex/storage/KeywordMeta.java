/*
 * Adds a keyword name column to item metadata, stored in its own table joined to the base item
 * row.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.KeywordMetaEntity;
import com.telmerex.util.ObjectSize;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Metadata (custom metadata) of a taxonomy keyword: the KEYWORD_META table, joined to ITEMS.
 */
@Entity
@Table(name = "KEYWORD_META")
public class KeywordMeta extends ItemMeta implements KeywordMetaEntity {

    private static final long serialVersionUID = 1L;

    private static final int KEYWORD_ITEM_TYPE = 1024;

    private String keywordName;

    public KeywordMeta() {
        // JPA calls this constructor before filling in columns, so these defaults hold for new
        // instances and are then overwritten by loaded values.
        setItemType(KEYWORD_ITEM_TYPE);
        setItemSelector("keyword");
    }

    @Override
    @Column(name = "KEYWORD_NAME")
    public String getKeywordName() {
        return keywordName;
    }

    @Override
    public void setKeywordName(String keywordName) {
        this.keywordName = keywordName;
    }

    @Override
    @Transient
    public int getObjectSize() {
        // Base estimate plus the keyword name.
        return super.getObjectSize() + ObjectSize.sizeofString(keywordName);
    }
}
