/*
 * Renderer that builds markup for a taxonomy through TaxonomyAssembler and appends it to the tag
 * body. The setters receive the tag attributes. Defaults show the root and empty keywords, hide
 * descriptions, use an empty redirect page and the parameter name "Keyword".
 */
package com.telmerex.tcdl.renderer;

import com.telmerex.dynamiccontent.TaxonomyAssembler;
import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.TCDLTransformerException;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagRenderer;
import com.telmerex.tcdl.TransformContext;

public class TaxonomyTagRenderer implements TagRenderer {

    private String taxonomyURI;
    private String contextKeyword;
    private boolean showRoot = true;
    private boolean showEmptyKeywords = true;
    private String pageRedirect = "";
    private String keywordParameterName = "Keyword";
    private boolean showDescription = false;

    @Override
    public int doStartTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target)
            throws TCDLTransformerException {
        // Without a taxonomy URI no assembler is created and the tag renders only the body it
        // already has.
        if (taxonomyURI == null || taxonomyURI.equals("")) {
            return 0;
        }
        // A new assembler is created for each tag; every option comes from this renderer's fields
        // as set from the attributes.
        TaxonomyAssembler taxAssembler = new TaxonomyAssembler();
        StringBuffer assembledTaxonomy =
                taxAssembler.assembleTaxonomy(taxonomyURI, this.contextKeyword, this.showRoot, this.showEmptyKeywords,
                        this.showDescription, this.pageRedirect, this.keywordParameterName);
        // A null result adds nothing, rather than appending the text "null".
        if (assembledTaxonomy != null) {
            tagBody.append(assembledTaxonomy.toString());
        }
        return 0;
    }

    @Override
    public String doEndTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target)
            throws TCDLTransformerException {
        return tagBody.toString();
    }

    @Override
    public boolean requiresCodeBlock(TransformContext context, OutputDocument target, Tag tag) {
        return false;
    }

    public void setTaxonomyURI(String taxonomyURI) {
        this.taxonomyURI = taxonomyURI;
    }

    public void setPageRedirect(String pageRedirect) {
        this.pageRedirect = pageRedirect;
    }

    public void setKeywordParameterName(String keywordParameterName) {
        this.keywordParameterName = keywordParameterName;
    }

    public void setContextKeyword(String contextKeyword) {
        this.contextKeyword = contextKeyword;
    }

    /**
     * Any value other than "true" in any letter case, null included, turns the option off, so
     * giving the attribute replaces its default of true.
     */
    public void setShowRoot(String showRoot) {
        this.showRoot = "true".equalsIgnoreCase(showRoot);
    }

    public void setShowEmptyKeywords(String showEmptyKeywords) {
        this.showEmptyKeywords = "true".equalsIgnoreCase(showEmptyKeywords);
    }

    /**
     * Compared ignoring case, so "TRUE" also enables descriptions.
     */
    public void setShowDescription(String showDescription) {
        this.showDescription = "true".equalsIgnoreCase(showDescription);
    }

}
