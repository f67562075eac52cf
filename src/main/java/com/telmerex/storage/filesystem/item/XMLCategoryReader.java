/*
 * Turns category/keyword XML into a flat list of RelatedKeyword, with one entry for each keyword
 * element found. Each entry carries its category's Name, the keyword's Name, Id and TaxonomyId,
 * and the caller's publication id. read finds the category elements below the given element and
 * hands each one to getKeywords, appending the results in document order. The tag and attribute
 * names match those written by XMLCategoryWriter.
 */
package com.telmerex.storage.filesystem.item;

import com.telmerex.storage.RelatedKeyword;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reader for categories into metadata.
 */
public class XMLCategoryReader
{
    private static final String NODE_CATEGORY = "category";

    private static final String ATTRIBUTE_NAME = "Name";
    private static final String NODE_KEYWORD = "keyword";

    /**
     * Reads the keywords of all categories below the given element.
     *
     * @return the related keywords of the categories
     */
    public static List<RelatedKeyword> read(final int publicationId, final Element element)
    {
        // getElementsByTagName searches all descendants, not just direct children. A category
        // without keyword elements adds nothing to the list.
        NodeList categoryNodes = element.getElementsByTagName(NODE_CATEGORY);

        final int length = categoryNodes.getLength();
        List<RelatedKeyword> relatedKeywords = new ArrayList<>();
        for (int i = 0; i < length; i++)
        {
            Element categoryElement = (Element) categoryNodes.item(i);
            // DOM getAttribute returns an empty string, not null, when the attribute is absent, so
            // a nameless category still yields entries.
            String categoryName = categoryElement.getAttribute(ATTRIBUTE_NAME);
            relatedKeywords.addAll(getKeywords(publicationId, categoryName, categoryElement));
        }
        return relatedKeywords;
    }

    private static List<RelatedKeyword> getKeywords(final int publicationId, String categoryName, Element categoryElement)
    {
        NodeList keywordNodes = categoryElement.getElementsByTagName(NODE_KEYWORD);

        final int length = keywordNodes.getLength();
        List<RelatedKeyword> relatedKeywords = new ArrayList<>();
        for (int j = 0; j < length; j++)
        {
            Element keywordElement = (Element) keywordNodes.item(j);
            String keywordName = keywordElement.getAttribute(ATTRIBUTE_NAME);

            String keywordStringId = keywordElement.getAttribute("Id");
            // A missing or empty Id stays -1, the same marker the writer emits for keywords
            // without URIs. "42" becomes 42, while a non-numeric value throws
            // NumberFormatException out of read.
            int keywordId = -1;
            if (keywordStringId != null && !keywordStringId.equals(""))
            {
                keywordId = Integer.parseInt(keywordStringId);
            }

            String taxonomyStringId = keywordElement.getAttribute("TaxonomyId");
            // TaxonomyId follows the same rule: absent or empty gives -1.
            int keywordTaxonomyId = -1;
            if (taxonomyStringId != null && !taxonomyStringId.equals(""))
            {
                keywordTaxonomyId = Integer.parseInt(taxonomyStringId);
            }

            // No item id is set here; XMLItemReaderWriter assigns it after read returns.
            RelatedKeyword relatedKeyword = new RelatedKeyword();
            relatedKeyword.setCategoryName(categoryName);
            relatedKeyword.setKeywordId(keywordId);
            relatedKeyword.setKeywordName(keywordName);
            relatedKeyword.setPublicationId(publicationId);
            relatedKeyword.setTaxonomyId(keywordTaxonomyId);

            relatedKeywords.add(relatedKeyword);
        }
        return relatedKeywords;
    }
}
