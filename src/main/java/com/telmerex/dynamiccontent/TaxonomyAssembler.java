package com.telmerex.dynamiccontent;

import com.telmerex.taxonomies.Keyword;
import com.telmerex.taxonomies.TaxonomyFactory;
import com.telmerex.taxonomies.filters.CompositeFilter;
import com.telmerex.taxonomies.filters.DepthFilter;
import com.telmerex.taxonomies.filters.TaxonomyFilter;
import com.telmerex.taxonomies.formatters.TaxonomyFormatter;
import com.telmerex.taxonomies.formatters.TaxonomyHierarchyFormatter;
import com.telmerex.util.StringUtils;

import java.util.List;

/**
 * Generates linkable lists of taxonomy data.
 * 
 */
public class TaxonomyAssembler
{
    /**
     * Taxonomy filter
     */
    private final TaxonomyFilter taxonomyFilter;

    /**
     * Formatter
     */
    private final TaxonomyFormatter taxonomyFormatter;

    /**
     * Factory used to read taxonomy data
     */
    private final TaxonomyFactory taxonomyFactory;

    /**
     * Create an instance of this object with defaults
     */
    public TaxonomyAssembler()
    {
        // The main constructor replaces each null argument with a default.
        this(null, null, null);
    }

    /**
     * Create an instance of this object with custom components
     * @param taxonomyFilter used to filter the taxonomies
     * @param taxonomyFormatter used to format the taxonomies
     * @param taxonomyFactory used to read the taxonomies
     */
    public TaxonomyAssembler(TaxonomyFilter taxonomyFilter, TaxonomyFormatter taxonomyFormatter, TaxonomyFactory taxonomyFactory)
    {
        // Each component is defaulted separately, so a caller can override any subset and pass
        // null for the rest.
        if (taxonomyFilter == null)
        {
            this.taxonomyFilter = new CompositeFilter();
        }
        else
        {
            this.taxonomyFilter = taxonomyFilter;
        }

        if (taxonomyFormatter == null)
        {
            this.taxonomyFormatter = new TaxonomyHierarchyFormatter(true);
        }
        else
        {
            this.taxonomyFormatter = taxonomyFormatter;
        }

        if (taxonomyFactory == null)
        {
            this.taxonomyFactory = new TaxonomyFactory();
        }
        else
        {
            this.taxonomyFactory = taxonomyFactory;
        }
    }

    /**
     * This method assembles the taxonomy information related to the given taxonomy URI.
     * The source format created is based on an unordered list with anchor elements per keyword.
     * The relevant attributes set within the anchor element are, anchor (equal to the id of the keyword), taxonomyURI (the taxonomy id
     * containing the following keywords), elementURI (the keyword id), href (the link to the page to display
     * for a navigable keyword)
     * @param taxonomyURI containing the taxonomy
     * @param contextKeyword which is used to limit the taxonomy tree to. Note this is reflects a
     * "contains" not an "is" meaning that the context keyword will be placed as the root of the
     * returned tree but the tree will potentially contain more keywords than this single element
     * @param showRoot true if taxonomy root must be displayed, false otherwise
     * @param showEmptyKeywords true if empty keywords (with no items under them only) must be displayed
     * @param showDescription true if description of facet must be displayed, false otherwise
     * @param pageRedirect
     * @param keywordParameterName
     * @return generated markup containing the taxonomy within an unordered list with anchors
     */
    public StringBuffer assembleTaxonomy(String taxonomyURI, String contextKeyword, boolean showRoot, boolean showEmptyKeywords, boolean showDescription, String pageRedirect, String keywordParameterName)
    {
        // Passes no keywords to expand and no selected keywords, so every displayed facet is
        // rendered as a link.
        return assembleTaxonomy(taxonomyURI, null, null, contextKeyword, showRoot, showEmptyKeywords, showDescription, pageRedirect, keywordParameterName);
    }

    /**
     * This method assembles the taxonomy information related to the given taxonomy URI and expand any keywords passed in array.
     * The source format created is based on an unordered list with anchor elements per keyword.
     * The relevant attributes set within the anchor element are, anchor (equal to the id of the keyword), taxonomyURI (the taxonomy id
     * containing the following keywords), elementURI (the keyword id), href (the link to the page to display
     * for a navigable keyword)
     * @param taxonomyURI containing the taxonomy
     * @param expandKeywords by the consumer
     * @param selectedKeywords keywords that have been previously selected (usually the contextual selections)that must be retained
     * @param contextKeyword which is used to limit the taxonomy tree to. Note this is reflects a
     * "contains" not an "is" meaning that the context keyword will be placed as the root of the
     * returned tree but the tree will potentially contain more keywords than this single element
     * @param showRoot true if taxonomy root must be displayed, false otherwise
     * @param showEmptyKeywords true if empty keywords (with no items under them only) must be displayed
     * @param showDescription true if description of facet must be displayed, false otherwise
     * @param pageRedirect
     * @param keywordParameterName
     * @return generated markup containing the taxonomy within an unordered list with anchors
     */
    public StringBuffer assembleTaxonomy(String taxonomyURI, String[] expandKeywords, Keyword[] selectedKeywords, String contextKeyword, boolean showRoot, boolean showEmptyKeywords, boolean showDescription, String pageRedirect, String keywordParameterName)
    {
        // A null or empty URI, or a taxonomy that cannot be resolved, returns null rather than an
        // empty buffer, so callers must check for null.
        if (taxonomyURI == null || taxonomyURI.equals(""))
        {
            return null;
        }

        Keyword rootElement = taxonomyFactory.getTaxonomyKeywords(taxonomyURI, taxonomyFilter, contextKeyword, selectedKeywords, taxonomyFormatter);

        if (rootElement == null)
        {
            return null;
        }

        // Expansion runs before any markup is written, so children loaded here appear in this
        // call's output.
        if (expandKeywords != null && expandKeywords.length > 0)
        {
            processSelectedElements(rootElement, taxonomyURI, expandKeywords, selectedKeywords);
        }

        // start markup output
        StringBuffer stringOutput = new StringBuffer();

        // start enclosing list
        if (showRoot)
        {
            // With showRoot the output is "<ul><li>root<ul>...</ul></li></ul>". Without it the
            // root gets no list item and the output is just the root's child list,
            // "<ul><li>...</li></ul>".
            stringOutput.append("<ul>");
        }

        // write the list of children from the root
        writeTaxonomy(stringOutput, rootElement, taxonomyURI, selectedKeywords, showRoot, showEmptyKeywords, showDescription, pageRedirect, keywordParameterName);

        if (showRoot)
        {
            // close enclosing list
            stringOutput.append("</ul>");
        }

        return stringOutput;
    }

    /**
     * A facet counts as selected only when both its keyword URI and its taxonomy URI match one
     * entry. A null array means nothing is selected.
     */
    private boolean isSelectedFacet(String facetURI, String taxonomyURI, Keyword[] selectedKeywords)
    {
        if (selectedKeywords != null)
        {
            for (Keyword selectedKeyword : selectedKeywords)
            {
                if (selectedKeyword.getKeywordURI().equals(facetURI) && selectedKeyword.getTaxonomyURI().equals(taxonomyURI))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Process selected elements
     * @param rootElement base keyword
     * @param taxonomyURI URI of taxonomy the keywords come from
     * @param expandKeywords keywords to expand
     * @param selectedKeywords keywords that have been previously selected that must be retained
     */
    private void processSelectedElements(Keyword rootElement, String taxonomyURI, String[] expandKeywords, Keyword[] selectedKeywords)
    {
        // filter only one level below selection
        DepthFilter childrenFilter = new DepthFilter(1, 1);

        // Expand URIs that are not found in the current tree are skipped. Children are fetched
        // only for keywords that report children but have none loaded, so an already expanded
        // keyword is left as it is.
        for (String selectedURI : expandKeywords)
        {
            Keyword selectedElement = checkElementPresent(selectedURI, rootElement);

            if (selectedElement != null)
            {
                if (selectedElement.hasKeywordChildren() && selectedElement.getKeywordChildren().size() == 0)
                {
                    // The (1, 1) depth filter, with the selected keyword as context, fetches just
                    // the level directly below it. Each fetched child is then attached to the node
                    // in the tree being rendered.
                    Keyword parentElement = taxonomyFactory.getTaxonomyKeywords(taxonomyURI, childrenFilter, selectedElement.getKeywordURI(), selectedKeywords, new TaxonomyHierarchyFormatter(true));

                    for (Keyword childElement : parentElement.getKeywordChildren())
                    {
                        childElement.setParentKeyword(selectedElement);
                    }
                }
            }
        }
    }

    /**
     * Check if the keyword exists within an existing tree structure
     * @param taxonomyElementURI keyword id
     * @param currentElement root keyword
     * @return the found keyword, null if not found
     */
    private Keyword checkElementPresent(String taxonomyElementURI, Keyword currentElement)
    {
        // The search is depth-first and checks a node before its children, so with duplicate URIs
        // the first match along the earliest branch is returned. Recursion depth equals tree
        // depth.
        if (currentElement.getKeywordURI().equals(taxonomyElementURI))
        {
            return currentElement;
        }

        for (Keyword child : currentElement.getKeywordChildren())
        {
            Keyword result = checkElementPresent(taxonomyElementURI, child);

            if (result != null)
            {
                return result;
            }
        }

        return null;
    }

    /**
     * Recursive method for outputing the keyword hierarchy as unordered list elements
     * @param stringOutput
     * @param taxonomyElement
     * @param taxonomyURI
     * @param showRoot
     * @param showEmptyKeywords
     * @param showDescription
     * @param pageRedirect
     * @param keywordParameterName
     */
    private void writeTaxonomy(StringBuffer stringOutput, Keyword taxonomyElement, String taxonomyURI, Keyword[] selectedKeywords, boolean showRoot, boolean showEmptyKeywords, boolean showDescription, String pageRedirect, String keywordParameterName)
    {
        // The closing tag is held back until the children are written, so the child list nests
        // inside this keyword's list item.
        StringBuffer endFacet = new StringBuffer("");

        // Display the keyword unless it is a hidden root or a hidden empty keyword
        if ((taxonomyElement.getParentKeyword() != null || (taxonomyElement.getParentKeyword() == null && showRoot)) && (showEmptyKeywords || (!showEmptyKeywords && taxonomyElement.getReferencedContentCount() > 0)))
        {
            // display beginning of the link
            stringOutput.append("<li>");
            stringOutput.append(getFacetAsHTML(taxonomyElement, taxonomyURI, selectedKeywords, showDescription, pageRedirect, keywordParameterName));

            // display end of the link
            endFacet.append("</li>");
        }

        // Children are written even when this keyword is hidden. A hidden root or a hidden empty
        // keyword still outputs its nested list, just without its own list item.
        List<Keyword> elementChildren = taxonomyElement.getKeywordChildren();

        // A keyword without loaded children gets no list, so no empty "<ul></ul>" is produced.
        if (elementChildren.size() > 0)
        {
            stringOutput.append("<ul>");

            for (Keyword taxonomyChild : elementChildren)
            {
                writeTaxonomy(stringOutput, taxonomyChild, taxonomyURI, selectedKeywords, showRoot, showEmptyKeywords, showDescription, pageRedirect, keywordParameterName);
            }

            stringOutput.append("</ul>");
        }

        // display end of the element
        stringOutput.append(endFacet);
    }

    /**
     * Generate HTML markup containing a representation of the facet as an anchor, or as bold text when selected
     * @param facet
     * @param taxonomyURI
     * @param showDescription
     * @param pageRedirect
     * @param keywordParameterName
     * @return generated string containing markup for a single facet
     */
    private String getFacetAsHTML(Keyword facet, String taxonomyURI, Keyword[] selectedKeywords, boolean showDescription, String pageRedirect, String keywordParameterName)
    {
        String displayName = "";

        // The description replaces the name only when it is requested and is not empty.
        if (showDescription && StringUtils.isNotEmpty(facet.getKeywordDescription()))
        {
            displayName = encodeHtml(facet.getKeywordDescription());
        }
        else
        {
            displayName = encodeHtml(facet.getKeywordName());
        }

        StringBuffer stringOutput = new StringBuffer();

        // A selected facet is rendered as bold text with no anchor attributes and no href.
        if (!isSelectedFacet(facet.getKeywordURI(), facet.getTaxonomyURI(), selectedKeywords))
        {
            stringOutput.append("<a anchor=\"");
            stringOutput.append(encodeHtml(facet.getKeywordURI()));
            stringOutput.append("\" taxonomyURI=\"");
            stringOutput.append(encodeHtml(taxonomyURI));
            stringOutput.append("\" elementURI=\"");
            stringOutput.append(encodeHtml(facet.getKeywordURI()));
            stringOutput.append("\"");

            // The class reflects the loading state. A keyword with children but none loaded is
            // "expandable", one with children loaded is "collapsable", and one without children is
            // "notexpandable". This matches the condition used by processSelectedElements.
            if (facet.hasKeywordChildren())
            {
                if (facet.getKeywordChildren().size() == 0)
                {
                    stringOutput.append(" class=\"expandable\"");
                }
                else
                {
                    stringOutput.append(" class=\"collapsable\"");
                }
            }
            else
            {
                stringOutput.append(" class=\"notexpandable\"");
            }

            if (facet.isKeywordNavigable())
            {
                // For example, pageRedirect "/search.jsp", parameter "kw", keyword "k1" and
                // taxonomy "t1" give href="/search.jsp?kw=k1&taxonomyURI=t1". The link uses the
                // facet's own taxonomy URI, while the taxonomyURI attribute uses the requested
                // one.
                stringOutput.append(" href=\"");
                stringOutput.append(encodeHtml(pageRedirect));
                stringOutput.append("?");
                stringOutput.append(encodeHtml(keywordParameterName));
                stringOutput.append("=");
                stringOutput.append(encodeHtml(facet.getKeywordURI()));
                stringOutput.append("&taxonomyURI=");
                stringOutput.append(encodeHtml(facet.getTaxonomyURI()));
                stringOutput.append("\"");
            }

            stringOutput.append(">");
            stringOutput.append(displayName);
            stringOutput.append(" (");
            // The content count follows the name in parentheses, as in "Books (12)".
            stringOutput.append(facet.getReferencedContentCount());
            stringOutput.append(")");
            stringOutput.append("</a>");
        }
        else
        {
            stringOutput.append("<b");

            if (facet.hasKeywordChildren())
            {
                if (facet.getKeywordChildren().size() == 0)
                {
                    stringOutput.append(" class=\"expandable\"");
                }
                else
                {
                    stringOutput.append(" class=\"collapsable\"");
                }
            }
            else
            {
                stringOutput.append(" class=\"notexpandable\"");
            }

            stringOutput.append(">");
            stringOutput.append(displayName);
            stringOutput.append(" (");
            stringOutput.append(facet.getReferencedContentCount());
            stringOutput.append(")");
            stringOutput.append("</b>");
        }

        return stringOutput.toString();
    }

    /**
     * Encode text for use as HTML element content or attribute value
     * @param value text to encode
     * @return encoded text, or null if value is null
     */
    private static String encodeHtml(String value)
    {
        // A null value stays null. StringBuffer.append then writes the text "null", for instance
        // in the href when pageRedirect is null.
        if (value == null)
        {
            return null;
        }

        // The input length is a lower bound for the output, since every replacement is longer than
        // the character it replaces: "a<b" becomes "a&lt;b". Both quote characters are escaped, so
        // the result fits inside single- or double-quoted attributes.
        StringBuilder encoded = new StringBuilder(value.length());

        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);

            switch (c)
            {
                case '&': encoded.append("&amp;"); break;
                case '<': encoded.append("&lt;"); break;
                case '>': encoded.append("&gt;"); break;
                case '"': encoded.append("&quot;"); break;
                case '\'': encoded.append("&#39;"); break;
                default: encoded.append(c);
            }
        }

        return encoded.toString();
    }
}
