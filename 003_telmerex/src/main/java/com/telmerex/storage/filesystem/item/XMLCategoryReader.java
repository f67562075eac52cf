/*
 * Flattens a categories element into one list of RelatedKeyword objects. read walks every category
 * element and takes its Name attribute. getKeywords then turns each keyword inside that category
 * into a RelatedKeyword carrying the category name, the keyword's id, name and taxonomy id, the
 * current namespace and the given publication. The item id is not set here; readItemElements fills
 * it in afterwards.
 */
package com.telmerex.storage.filesystem.item;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.storage.namespace.NamespaceLoader;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLCategoryReader
{
	private static final String NODE_CATEGORY = "category";
	private static final String ATTRIBUTE_NAME = "Name";
	private static final String NODE_KEYWORD = "keyword";

	/**
	 * 
	 * @param root The root element
	 * @return A list of all the keywords in the categories.
	 */
	public static List<RelatedKeyword> read(int publicationId, Element root) throws StorageException
	{
		// getElementsByTagName matches category elements at any depth below root, in document
		// order, so the returned list keeps that order.
		NodeList categories = root.getElementsByTagName(NODE_CATEGORY);
		int count = categories.getLength();
		List<RelatedKeyword> keywords = new ArrayList<RelatedKeyword>();

		for (int i = 0; i < count; i++)
		{
			Element categoryElement = (Element) categories.item(i);
			String category = categoryElement.getAttribute(ATTRIBUTE_NAME);

			keywords.addAll(getKeywords(publicationId, category, categoryElement));
		}

		return keywords;
	}

	/**
	 * 
	 * @param categoryElement The element containing the keywords
	 * @return The list of keywords we extracted from the element.
	 */
	private static List<RelatedKeyword> getKeywords(int publicationId, String category, Element categoryElement) throws StorageException
	{
		NodeList keywords = categoryElement.getElementsByTagName(NODE_KEYWORD);
		int count = keywords.getLength();
		List<RelatedKeyword> ret = new ArrayList<RelatedKeyword>();

		for (int j = 0; j < count; j++)
		{
			Element n = (Element) keywords.item(j);
			String name = n.getAttribute(ATTRIBUTE_NAME);
			String id = n.getAttribute("Id");
			// Both ids default to -1 when the attribute is empty, and a non-numeric value throws
			// NumberFormatException out through read. For example, Id="" gives keyword id -1,
			// while Id="abc" ends the whole read.
			int fullId = -1;
			
			if (id != null && id.equals("") == false)
			{
				fullId = Integer.parseInt(id);
			}
			
			String taxonomyId = n.getAttribute("TaxonomyId");
			int fullTaxonomyId = -1;
			
			if (taxonomyId!=null && taxonomyId.equals("") == false)
			{
				fullTaxonomyId = Integer.parseInt(taxonomyId);
			}
			
			// A new object is made per keyword element, so a keyword repeated in the XML yields
			// separate list entries.
			RelatedKeyword rkm = new RelatedKeyword();
			rkm.setCategoryName(category);
			rkm.setKeywordId(fullId);
			rkm.setKeywordName(name);
			rkm.setNamespaceId(NamespaceLoader.getInstance().getNamespaceId());
			rkm.setPublicationId(publicationId);
			rkm.setTaxonomyId(fullTaxonomyId);
			
			ret.add(rkm);
		}

		return ret;
	}
}
