/*
 * Builds a categories element with one category child per Category, each carrying a Name
 * attribute. Each category holds one keyword child per Keyword, with a Name and numeric Id and
 * TaxonomyId taken from the item ids of the parsed TCMURI values. The element is created in the
 * given document but not attached, so the caller must append it. A null or empty array yields an
 * empty categories element.
 */
package com.telmerex.storage.filesystem.item;

import com.telmerex.meta.Category;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.util.TCMURI;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writer for categories into metadata XML.
 */
public class XMLCategoryWriter
{
    private static final Logger LOG = LoggerFactory.getLogger(XMLCategoryWriter.class);

    /**
     * Builds the XML element holding the given categories and their keywords.
     *
     * @return DOM Element.
     */
    public static Element getAsElement(Category[] categories, Document document)
    {
        Element categoriesElement = document.createElement("categories");
        if (categories != null && categories.length > 0)
        {
            for (Category category : categories)
            {
                Element categoryElement = document.createElement("category");
                categoryElement.setAttribute("Name", category.getName());
                Keyword[] keywords = category.getKeywordList();
                // The null check in the loop condition means a category with a null keyword list
                // gets no keyword children.
                for (int j = 0; keywords != null && j < keywords.length; j++)
                {
                    Element keyword = document.createElement("keyword");

                    // Both URIs are required. If either is null, both ids are written as -1, which
                    // XMLCategoryReader treats the same as an absent attribute.
                    if (keywords[j].getKeywordURI() != null && keywords[j].getTaxonomyURI() != null)
                    {
                        try
                        {
                            // Both URIs are parsed before any attribute is set, so if either fails
                            // to parse the keyword gets neither Id nor TaxonomyId, and the reader
                            // then gives -1 for both. If parsing succeeds and the keyword URI's
                            // item id is 42, the result is Id="42".
                            TCMURI parsedKeywordURI = new TCMURI(keywords[j].getKeywordURI());
                            TCMURI parsedTaxonomyURI = new TCMURI(keywords[j].getTaxonomyURI());

                            keyword.setAttribute("Id", "" + parsedKeywordURI.getItemId());
                            keyword.setAttribute("TaxonomyId", "" + parsedTaxonomyURI.getItemId());
                        }
                        catch (ParseException e)
                        {
                            LOG.debug("Unable to parse keyword or taxonomy metadata, falling back to legacy compatibility");
                        }
                    }
                    else
                    {
                        keyword.setAttribute("Id", "-1");
                        keyword.setAttribute("TaxonomyId", "-1");
                    }
                    // The Name attribute is written in all three cases: valid URIs, a parse
                    // failure, or missing URIs.
                    keyword.setAttribute("Name", keywords[j].getKeywordName());
                    categoryElement.appendChild(keyword);
                }
                categoriesElement.appendChild(categoryElement);
            }
        }
        return categoriesElement;
    }

}
