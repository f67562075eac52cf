/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): helpers of the meta facades of the package model.
 */
package com.telmerex.transport.transportpackage;

import com.telmerex.broker.meta.custom.DOMToCustomMetaConvertor;
import com.telmerex.meta.CustomMeta;
import com.telmerex.util.TCMURI;

import java.util.List;

import org.w3c.dom.Document;

/**
 * Maps package values to what the content delivery meta API returns.
 */
final class Facades {

    private Facades() {
    }

    /**
     * @return the item id of the URI, 0 without one
     */
    static int itemId(TCMURI uri) {
        return uri == null ? 0 : uri.getItemId();
    }

    /**
     * @return the publication id the holder names ({@code tcm:0-<publication>-1}), or the fallback without one
     */
    static int owningPublicationId(IdHolder owningPublication, int fallback) {
        return owningPublication == null || owningPublication.getId() == null ? fallback
                : owningPublication.getId().getItemId();
    }

    /**
     * @return the categories with their keywords as the meta API gives them
     */
    static com.telmerex.meta.Category[] categories(List<Category> categories) {
        if (categories == null) {
            return new com.telmerex.meta.Category[0];
        }
        com.telmerex.meta.Category[] result = new com.telmerex.meta.Category[categories.size()];
        for (int i = 0; i < result.length; i++) {
            Category category = categories.get(i);
            result[i] = new com.telmerex.meta.Category();
            result[i].setName(category.getName());
            result[i].setKeywords(new com.telmerex.taxonomies.Keyword[0]);
            for (Keyword keyword : category.getKeywordList()) {
                result[i].addKeyword(new com.telmerex.taxonomies.Keyword(keyword.getTaxonomyId(), keyword.getKeywordId(),
                        keyword.getKeywordName()));
            }
        }
        return result;
    }

    /**
     * @return the item's custom metadata of the package, converted as the storage route converts it; null without any
     */
    static CustomMeta customMeta(CustomMetaData customMetaData) {
        Document document = TransportXml.customMetaDocument(customMetaData);
        return document == null ? null
                : DOMToCustomMetaConvertor.getCustomMeta(document, TransportXml.customMetaTypeMap(customMetaData));
    }
}
