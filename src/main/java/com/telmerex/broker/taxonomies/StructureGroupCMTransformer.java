package com.telmerex.broker.taxonomies;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.taxonomies.Keyword;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Turns structure group XML into Keyword objects linked to their parents. Results accumulate in
 * fields, so repeated calls on one instance append to the same list.
 */
public class StructureGroupCMTransformer
{

	private Document originalDocument;
	
	private List<Keyword> structureGroups = new ArrayList<Keyword>();

    private DocumentBuilderFactory documentFactory;

    private List<String> parentIds = new ArrayList<String>();
	public StructureGroupCMTransformer() {
		// create the document builder factory, not aware of Namespaces
    	documentFactory = DocumentBuilderFactory.newInstance();
    	// Without namespace awareness, tag names such as "StructureGroup" are matched literally,
    	// including any prefix.
    	documentFactory.setNamespaceAware(false);
    	// do not resolve external entities
    	try
    	{
    		documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	}
    	catch (ParserConfigurationException e)
    	{
    		// the parser does not support these features
    	}

	}
	
	
	public List<Keyword> transformStructureGroup(File contentManagerStructureGroupDocument) throws ProcessingException
	{
		try 
		{
			// make a DocumentBuilder
	    	DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
	    	
	    	// parse the input Content Manager xml, resulting in a DOM document
	    	originalDocument = documentBuilder.parse(contentManagerStructureGroupDocument);
	    	// getElementsByTagName searches all descendants in document order, so nested structure
	    	// groups are included too.
	    	NodeList structureGroupsNodes = originalDocument.getElementsByTagName("StructureGroup");
	    	for (int i = 0; i < structureGroupsNodes.getLength(); i++)
	    	{
	    		Node structureGroupNode = structureGroupsNodes.item(i);
	    		if (structureGroupNode.getNodeType() == Node.ELEMENT_NODE) 
	    		{
	    			Element element = (Element)structureGroupNode;

	    			// First get all the information out of the structure group xml node.
	    			String tcmURI = getSafeId(element);
	    			// Each value comes from the first matching descendant, and a missing element
	    			// yields "".
	    			String titleString = getSafeFirstTextContent(element.getElementsByTagName("Title"));
	    			String directoryString = getSafeFirstTextContent(element.getElementsByTagName("Directory"));
	    			String parentStructureGroupString = getSafeFirstId(element.getElementsByTagName("ParentStructureGroup"));
	    			
	    			// A parent resolves only if it appeared earlier in the document. If the parent
	    			// comes later, the keyword keeps a null parent.
	    			Keyword keyword = createKeyword(tcmURI, titleString, directoryString,parentStructureGroupString);
	    			structureGroups.add(keyword);
	    			
	    			// Roots and unresolved parents add nothing to parentIds.
	    			if(keyword.getParentKeyword() != null)
	    			{
	    				parentIds.add(keyword.getParentKeyword().getKeywordURI());
	    			}
	    		}
	    	}

		}
		catch (ParserConfigurationException e) 
		{
			throw new ProcessingException("Unable to transform taxonomy because no XML parsers are present", e);
		}
		catch (SAXException e) 
		{
			throw new ProcessingException("Unable to transform taxonomy because of parsing error", e);
		}
		catch (IOException e) 
		{
			throw new ProcessingException("Unable to transform taxonomy because the XML file could not be opened", e);
		}
		
		return structureGroups;
		
		
	}
	
	
	
	//Get the Id attribute of an element, will consider null
    private String getSafeId(Element element)
    {
        // getAttribute returns "" when Id is absent, so a ParentStructureGroup without Id counts
        // as a root.
        return (element != null) ? element.getAttribute("Id") : "";
    }

    //Get the first occurance of the id of an element in an element list, will consider null
    private String getSafeFirstId(NodeList nodeList)
    {
        // The cast holds because getElementsByTagName returns only elements.
        return (nodeList != null && nodeList.getLength() > 0) ? getSafeId((Element)nodeList.item(0)) : "";
    }
    
    //Get the text content of an element, will consider null
    private String getSafeTextContent(Element element)
    {
        return (element != null) ? element.getTextContent() : "";
    }
    
    //Get the first occurance of the content of an element in an element list, will consider null
    private String getSafeFirstTextContent(NodeList nodeList)
    {
    	return (nodeList != null && nodeList.getLength() > 0) ? getSafeTextContent((Element)nodeList.item(0)) : "";
    }
	
    
    //Use details about the structure group retrieved from xml to create a Keyword object
	private Keyword createKeyword(String tcmURI, String title, String directory, String parentStructureGroup) 
	{
		Keyword keyword = new Keyword(tcmURI, tcmURI,directory);
		
		if(! isRoot(parentStructureGroup))
		{
			keyword.setParentKeyword(findParent(parentStructureGroup));
		}
		keyword.setKeywordDescription(title);
		return keyword;
	}
	

	//Matches the tcmUri of the parent with an existing keyword in the already collected list
	private Keyword findParent(String parentStructureGroup) 
	{
		Keyword found = null;
		
		// A linear scan, so resolving every parent costs quadratic time in the number of structure
		// groups.
		for(Keyword k : structureGroups)
		{
			if(k.getKeywordURI().equals(parentStructureGroup))
			{
				found = k;
				break;
			}
		}
		return found;
	}

	private boolean isRoot(String parentStructureGroup) 
	{
		// An empty parent id, whether from a missing element or a missing attribute, marks a root.
		return parentStructureGroup.equals("");
	}

	  
   
}
