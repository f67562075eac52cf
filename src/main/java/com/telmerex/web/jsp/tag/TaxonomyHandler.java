/*
 * Renders a taxonomy tree into the page. doStartTag fills in a default filter, formatter and
 * shared factory where none were set, asks a TaxonomyAssembler to build the markup from the
 * taxonomy URI and display options, and writes it out. Nothing is written and the body is skipped
 * when the URI is null or empty or when the assembler returns null.
 */
package com.telmerex.web.jsp.tag;

import com.telmerex.dynamiccontent.TaxonomyAssembler;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.taxonomies.TaxonomyFactory;
import com.telmerex.taxonomies.filters.CompositeFilter;
import com.telmerex.taxonomies.filters.TaxonomyFilter;
import com.telmerex.taxonomies.formatters.TaxonomyFormatter;
import com.telmerex.taxonomies.formatters.TaxonomyHierarchyFormatter;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class TaxonomyHandler extends TagSupport
{
	/**
	 * The field is static, so one factory is shared by every handler instance; doStartTag creates
	 * it on first use.
	 */
	private static TaxonomyFactory taxonomyFactory;
	private String taxonomyURI;
	private String[] expandKeywords;
	private Keyword[] selectedKeywords;
	private String contextKeyword;
	private TaxonomyFilter taxonomyFilter;
	private TaxonomyFormatter taxonomyFormatter;
	/**
	 * These defaults apply when the tag omits the attribute: the root and empty keywords are
	 * shown, descriptions are hidden, there is no redirect page, and the keyword parameter is
	 * named Keyword.
	 */
	private boolean showRoot = true;
	private boolean showEmptyKeywords = true;
	private String pageRedirect = "";
	private String keywordParameterName = "Keyword";
	private boolean showDescription = false;
	
	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspException
	{
		int result = javax.servlet.jsp.tagext.Tag.SKIP_BODY;
		
		if ((taxonomyURI != null) && !(taxonomyURI.equals("")))
		{
			if (taxonomyFactory == null)
			{
				taxonomyFactory= new TaxonomyFactory();
			}
			// Defaults assigned here stay in the instance fields, so if the instance handles the
			// tag again it keeps the CompositeFilter and formatter unless the setters replace
			// them.
			if (taxonomyFilter == null)
			{
				taxonomyFilter = new CompositeFilter();
			}
			if (taxonomyFormatter == null)
			{
				taxonomyFormatter = new TaxonomyHierarchyFormatter(true);
			}
			
			TaxonomyAssembler taxAssembler = new TaxonomyAssembler(taxonomyFilter, taxonomyFormatter, taxonomyFactory);
			// The assembler receives every option field in one call; expandKeywords,
			// selectedKeywords and contextKeyword stay null unless they are set.
			StringBuffer assembledTaxonomy = taxAssembler.assembleTaxonomy(taxonomyURI, expandKeywords, selectedKeywords, contextKeyword, showRoot, showEmptyKeywords, showDescription, pageRedirect, keywordParameterName);
			
			if (assembledTaxonomy != null)
            {
				try
				{
					JspWriter out = pageContext.getOut();
					out.write(assembledTaxonomy.toString());
					// The body is included only after the taxonomy markup has been written.
					result = javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE;
				} 
				catch (IOException e)
				{
					throw new JspException("Couldn't process the start tag of linking object. " + e.toString());
				}
            }
		}
		return result;
	}

	public void setTaxonomyFilter(TaxonomyFilter taxonomyFilter)
	{
		this.taxonomyFilter = taxonomyFilter;
	}

	/**
	 * Unlike the link handlers, these setters store attributes as given, without TagHelper
	 * decoding.
	 */
	public void setTaxonomyURI(String taxonomyURI)
	{
		this.taxonomyURI = taxonomyURI;
	}

	public void setPageRedirect(String pageRedirect)
	{
		this.pageRedirect = pageRedirect;
	}

	public void setKeywordParameterName(String keywordParameterName)
	{
		this.keywordParameterName = keywordParameterName;
	}

	public void setContextKeyword(String contextKeyword)
	{
		this.contextKeyword = contextKeyword;
	}

	public void setShowRoot(boolean showRoot)
	{
		this.showRoot = showRoot;
	}

	public void setShowEmptyKeywords(boolean showEmptyKeywords)
	{
		this.showEmptyKeywords = showEmptyKeywords;
	}

	public void setExpandKeywords(String[] expandKeywords)
	{
		this.expandKeywords = expandKeywords;
	}

	public void setSelectedKeywords(Keyword[] selectedKeywords)
	{
		this.selectedKeywords = selectedKeywords;
	}

	public void setTaxonomyFormatter(TaxonomyFormatter taxonomyFormatter)
	{
		this.taxonomyFormatter = taxonomyFormatter;
	}

	public void setShowDescription(boolean showDescription)
	{
		this.showDescription = showDescription;
	}

}
