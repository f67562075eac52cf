package com.telmerex.storage.mapper;

import com.telmerex.storage.KeywordMeta;

/**
 * The item view of a keyword's stored metadata.
 */
public class KeywordMetaImpl extends ItemImpl {

    public KeywordMetaImpl(KeywordMeta keywordMeta) {
        super(keywordMeta);
    }
}
