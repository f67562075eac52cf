/*
 * Gives access to three serialized taxonomy files: keywords, keyword metadata and keyword
 * relations. The two iterator methods each return a new TaxonomyStreamIterator over their file for
 * the caller to drain. keywordRelations instead reads a single object, a map from string keys to
 * relation lists, and closes the file itself.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.KeywordRelation;
import com.telmerex.storage.TaxonomyItem;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TaxonomyStreamReader {
    private File keywordStreamSource;
    private File keywordMetaStreamSource;
    private File relatedKeywordStreamSource;

    public TaxonomyStreamReader(File keywordStreamSource, File keywordMetaStreamSource, File relatedKeywordStreamSource) {
        this.keywordStreamSource = keywordStreamSource;
        this.keywordMetaStreamSource = keywordMetaStreamSource;
        this.relatedKeywordStreamSource = relatedKeywordStreamSource;
    }

    public TaxonomyStreamIterator<TaxonomyItem> keywordIterator() {
        return new TaxonomyStreamIterator<TaxonomyItem>(keywordStreamSource);
    }
    
    public TaxonomyStreamIterator<ItemMeta> keywordMetaIterator() {
        return new TaxonomyStreamIterator<ItemMeta>(keywordMetaStreamSource);
    }
    
    /**
     * Only the first object in the file is read. A missing, empty or unreadable file gives an
     * empty map, and the finally block closes the stream on both paths.
     */
    public Map<String, List<KeywordRelation>> keywordRelations() {
        TaxonomyStreamIterator<Map<String, List<KeywordRelation>>> iterator = new TaxonomyStreamIterator<Map<String, List<KeywordRelation>>>(relatedKeywordStreamSource);
        try {
            if (iterator.hasNext()) {
                return iterator.next();
            } else {
                return Collections.emptyMap();
            }
        } finally {
            iterator.close();
        }
    }

}
