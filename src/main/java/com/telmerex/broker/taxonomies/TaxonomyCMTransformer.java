/*
 * Turns a taxonomy RDF XML file into a flat list of Keyword objects, numbered with left and right
 * values so each keyword's range encloses those of its descendants. transformTaxonomy resets the
 * per-run state and parses the file. It builds a root keyword from the single Taxonomy element and
 * its Class label and comment, and indexes every RDF child element by rdf:about in loadKeywords.
 * It then walks each root keyword depth-first through buildTaxonomyDocument. The walk shares a
 * running counter, a map of not-yet-processed elements and a map of processed keywords, so a URI
 * reached a second time is cloned rather than parsed again.
 */
package com.telmerex.broker.taxonomies;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.meta.custom.CustomMetaProcessor;
import com.telmerex.broker.meta.custom.DOMToCustomMetaConvertor;
import com.telmerex.broker.meta.custom.FlatteningCustomMetaEmbeddedFieldsProcessor;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.meta.CustomMeta;
import com.telmerex.taxonomies.Keyword;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TaxonomyCMTransformer
{
    private static final Logger LOG = LoggerFactory.getLogger(TaxonomyCMTransformer.class); 
	/**
	 * One factory is shared by all instances; a new XPath object is made from it on each use.
	 */
	private static XPathFactory xPathFactory = XPathFactory.newInstance();
	private Document originalDocument;
	private List<Keyword> taxonomyKeywords;
	/**
	 * Keyed by the xmlns value of a keyword's Metadata element; each value is the type map handed
	 * to the custom meta conversion.
	 */
	private Map<String,Map<String,String>> schemaTypeMaps;
	private String taxonomyURI;
	/**
	 * Holds RDF elements that have not yet been turned into keywords; entries are removed as they
	 * are processed.
	 */
	private Map<String, Element> keywords;
	/**
	 * Holds keywords already built in this run, by URI; a URI found here but not in keywords takes
	 * the clone branch.
	 */
	private Map<String, Keyword> mappedKeywords;
	private CustomMetaProcessor processor;
    private DocumentBuilderFactory documentFactory;
    /**
     * Running counter for left and right numbers; it is reset to 1 at the start of each
     * transformTaxonomy call.
     */
    private int keywordCount = 1;
	/**
	 * Copied onto the root keyword and every keyword built from an RDF element.
	 */
	private boolean usedForIdentification;
	/**
	 * Starts at 0, so the first debug heartbeat is logged on the first keyword visited.
	 */
	private long lastHeartbeat = 0;


	public TaxonomyCMTransformer(Map<String,Map<String,String>> schemaTypeMaps, boolean usedForIdentification)
	{
		this.taxonomyKeywords = new ArrayList<Keyword>();
		this.mappedKeywords = new HashMap<String, Keyword>();
		this.schemaTypeMaps = schemaTypeMaps;
    	this.processor = new FlatteningCustomMetaEmbeddedFieldsProcessor();
    	
    	// create the document builder factory, not aware of Namespaces
    	this.documentFactory = DocumentBuilderFactory.newInstance();
    	this.documentFactory.setNamespaceAware(false);
    	// do not resolve external entities
    	try
    	{
    		// If the parser rejects either feature, the exception is swallowed and the factory
    		// keeps its default entity handling.
    		this.documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		this.documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	}
    	catch (ParserConfigurationException e)
    	{
    		// the parser does not support these features
    	}
		this.usedForIdentification = usedForIdentification;
	}
	
	public List<Keyword> transformTaxonomy(File contentManagerTaxonomyDocument) throws ProcessingException
	{
    	// parse the taxonomy document, create the root keyword from the Taxonomy
    	// label and comment, then process all root keywords recursively
		try 
		{
			LOG.info("Starting RDF transformation of: {}", contentManagerTaxonomyDocument);
			//reset number of keywords to 1
			this.keywordCount = 1;
			// Fresh lists per call, so reusing one instance for several files does not mix their
			// keywords.
			this.taxonomyKeywords = new ArrayList<Keyword>();
			this.mappedKeywords = new HashMap<String, Keyword>();
			// make a DocumentBuilder
	    	DocumentBuilder documentBuilder = this.documentFactory.newDocumentBuilder();
	    	
	    	// parse the input Content Manager xml, resulting in a DOM document
	    	this.originalDocument = documentBuilder.parse(contentManagerTaxonomyDocument);
	    	XPath xpath = xPathFactory.newXPath();
	    	
	        NodeList foundTaxonomies = (NodeList)xpath.evaluate("/RDF/Taxonomy", this.originalDocument, XPathConstants.NODESET);
	        
	        // Zero or several Taxonomy elements abort the run; this ProcessingException is not
	        // caught by the handlers below and reaches the caller unchanged.
	        if(foundTaxonomies.getLength() != 1)
	        {
	        	throw new ProcessingException("There should only be a single Taxonomy element in the CM Taxonomy XML");
	        }
	        
	        Element foundTaxonomy = (Element)foundTaxonomies.item(0);
	        // get the Taxonomy URI

	        this.taxonomyURI = foundTaxonomy.getAttribute("rdf:about");
	        // root keywords of the Taxonomy
	        NodeList rootKeywords = foundTaxonomy.getElementsByTagName("tcmt:rootKeyword");
	        //take information about taxonomy as keyword root from class ( description and label)
	        NodeList foundClasses = (NodeList)xpath.evaluate("/RDF/Class[id='"+this.taxonomyURI+"']/label", originalDocument, XPathConstants.NODESET);
	        // The taxonomy's label and description come from the Class element whose id child
	        // equals the Taxonomy's rdf:about value.
	        NodeList foundDescription = (NodeList)xpath.evaluate("/RDF/Class[id='"+this.taxonomyURI+"']/comment", originalDocument, XPathConstants.NODESET); 


	        // The label must have a text child, but a comment element with no child just gives an
	        // empty description.
	        String taxonomyLabel = foundClasses.item(0).getFirstChild().getNodeValue();
	        String taxonomyDescription = foundDescription.item(0).getFirstChild() != null ? foundDescription.item(0).getFirstChild().getNodeValue() : "";
	        // add the Root Taxonomy Keyword	    
	        Keyword rootKeyword = new Keyword(this.taxonomyURI,this.taxonomyURI,taxonomyLabel,null);
	        // The root takes left number 1, the counter's value after the reset above.
	        rootKeyword.setKeywordLeft(this.keywordCount);
	        rootKeyword.setKeywordAbstract(true);
	        rootKeyword.setKeywordNavigable(false);
	        rootKeyword.setUsedForIdentification(this.usedForIdentification);
	        rootKeyword.setKeywordDescription(taxonomyDescription);
			this.taxonomyKeywords.add(rootKeyword);
			// The index must be loaded before the root loop, since buildTaxonomyDocument looks up
			// every URI in it.
			this.loadKeywords(taxonomyLabel.replaceAll(" ", ""));
			
			LOG.debug("Found a Taxonomy Root Keyword in the RDF XML: " + rootKeyword.getKeywordURI());
			
			int numberOfRoots = rootKeywords.getLength();
			LOG.debug("Processing " + numberOfRoots + " root keywords");
			for(int i = 0; i < rootKeywords.getLength(); i++)
			{
				// Each root keyword element names its target through the rdf:resource attribute,
				// which is resolved against the index.
				String rootKeywordURI = rootKeywords.item(i).getAttributes().getNamedItem("rdf:resource").getNodeValue();
				LOG.debug("Processing root keyword: " + rootKeywordURI + "#" + i + " of " + numberOfRoots);
				this.buildTaxonomyDocument(rootKeywordURI, rootKeyword);
			}
			// The root closes one above the final counter: with two leaf root keywords numbered
			// 2–3 and 4–5 the counter ends at 5 and the root gets 6.
			rootKeyword.setKeywordRight(this.keywordCount+1);
			LOG.info("Finished processing RDF resolved {} keywords",this.taxonomyKeywords.size());
			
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
		catch (TransformerException e) 
		{
			throw new ProcessingException("Unable to transform taxonomy because of invalid Taxonomy XML format", e);
		}
		catch (StorageException e) 
		{
			throw new ProcessingException("Unable to transform taxonomy MetaData", e);
		}
		catch (XPathExpressionException e) 
		{
			throw new ProcessingException("Unable to transform taxonomy, unable to retrieve keyword metadata", e);
		}
		return this.taxonomyKeywords;

	}
	
	
    //Load the keyword nodes in memory, indexed by their rdf:about URI
	private void loadKeywords(String rootName)
	{
		// A new map is built on each call; elements without rdf:about are skipped, and a repeated
		// URI keeps the last element seen.
		keywords = new HashMap<String, Element>();
		
		try
		{
			LOG.debug("Loading in memory list of all keyword nodes");
			XPath xpath = xPathFactory.newXPath();
	        // grab a list of all the child elements of the RDF root
	        NodeList nodeList = (NodeList)xpath.evaluate("/RDF/*", this.originalDocument, XPathConstants.NODESET);
	        
            for(int i = 0; i < nodeList.getLength(); i++)
	        {
            	Node node = nodeList.item(i);
        		Node aboutNode = node.getAttributes().getNamedItem("rdf:about");
	        		
        		if(aboutNode != null)
        		{
        			String uri = aboutNode.getNodeValue();
        			keywords.put(uri, (Element)node);
        		}
	        }
	        LOG.debug("Loaded " + keywords.size() + " keywords in memory");
		} 
		catch (XPathExpressionException e) 
		{
			// The failure is only logged, so the transform continues with whatever was indexed,
			// possibly just the root keyword.
			LOG.error("Unable to execute xpath to load keywords", e);
		}		
	}
	
    //Calculate and create the correct keyword (recursive)
	private void buildTaxonomyDocument(String currentKeywordURI, Keyword parentKeyword) throws ParserConfigurationException, TransformerException, StorageException
	{
		Keyword taxKeyword = null;
		// A URI found in neither map adds nothing; only the heartbeat below runs for it.
		if(keywords.containsKey(currentKeywordURI)) 
		{
			Element taxonomyKeyword = this.keywords.get(currentKeywordURI);
						
			// getElementsByTagName searches all descendants of the element, not only its direct
			// children.
			NodeList keywordChildren = taxonomyKeyword.getElementsByTagName("tcmt:childKeyword");
			Node labelKeywordNode = taxonomyKeyword.getElementsByTagName("rdfs:label").item(0);
			Node abstractKeywordNode = taxonomyKeyword.getElementsByTagName("tcmt:isAbstract").item(0);
			Node keywordDescriptionNode = taxonomyKeyword.getElementsByTagName("rdfs:comment").item(0);
			Node keyNode = taxonomyKeyword.getElementsByTagName("tcmt:key").item(0); 
			Node metaData = taxonomyKeyword.getElementsByTagName("tcmt:metadata").item(0);
			NodeList relatedKeywordsNodes = taxonomyKeyword.getElementsByTagName("tcmt:relatedKeyword");
			boolean hasChildren = false;
			
			if(keywordChildren.getLength() > 0)
			{
				hasChildren = true;
			}
			
			
			
			// Label and isAbstract must each have a text child, while a childless comment yields
			// an empty description.
			String keywordLabel = labelKeywordNode.getFirstChild().getNodeValue();
			String keywordAbstract = abstractKeywordNode.getFirstChild().getNodeValue();
			String keywordDescription = keywordDescriptionNode.getFirstChild() != null ? keywordDescriptionNode.getFirstChild().getNodeValue() : "";
			// create a Keyword business method object for the Taxonomy
			
		    taxKeyword = new Keyword(this.taxonomyURI, currentKeywordURI,keywordLabel,parentKeyword);
		    taxKeyword.setUsedForIdentification(this.usedForIdentification);
		    taxKeyword.setHasKeywordChildren(hasChildren);
		    taxKeyword.setKeywordDescription(keywordDescription);
		    // Only the exact text "true" makes a keyword abstract; abstract keywords are marked
		    // non-navigable and all others navigable.
		    if(keywordAbstract.equals("true"))
		    {
		    	taxKeyword.setKeywordAbstract(true);
		    	taxKeyword.setKeywordNavigable(false);
		    }
		    else
		    {
		    	taxKeyword.setKeywordAbstract(false);
		    	taxKeyword.setKeywordNavigable(true);
		    }
	
			
	        // set the Keyword key, if one exists
			if( keyNode != null && keyNode.hasChildNodes() )
			{
				taxKeyword.setKeywordKey(keyNode.getFirstChild().getNodeValue());
			}
				
			// Checked before this keyword is put into mappedKeywords; related URIs and metadata
			// are read only when the result is false.
			boolean keywordAlreadyStored = this.isAlreadyStored(currentKeywordURI);
			// Hook in Related Keywords URIs to Keyword
			if (relatedKeywordsNodes != null && relatedKeywordsNodes.getLength() > 0) 
			{
				if (!keywordAlreadyStored)
				{
					for (int counter = 0; counter < relatedKeywordsNodes.getLength(); counter++) 
					{
						Node relatedKeywordURI = relatedKeywordsNodes.item(counter).getAttributes().getNamedItem("rdf:resource");
						taxKeyword.addRelatedKeywordURI(relatedKeywordURI.getNodeValue());
					}
				}
			}
	
			
			
			// add MetaData (if any)
			if (metaData != null && metaData.hasChildNodes()) 
			{
				if (!keywordAlreadyStored)
				{
							// If no child is named Metadata, the loop leaves the last child here,
							// hence the name check again below.
							Node metaDataNode = null;
							
							// find the Metadata Node among the child nodes
							for (int i = 0; i < metaData.getChildNodes().getLength(); i++)
							{
								metaDataNode = metaData.getChildNodes().item(i);
								if (metaDataNode != null && metaDataNode.getNodeName().equals("Metadata")) 
								{
									break;
								}
							}
							
							if (metaDataNode != null && metaDataNode.getNodeName().equals("Metadata"))
							{
							// get the namespace and a stripped copy of the Metadata DOM Node that
							// contains the Keyword's CustomMeta
							String metadataNamespace = metaDataNode.getAttributes().getNamedItem("xmlns").getNodeValue();
							Document metaDocument = DOMToCustomMetaConvertor.getStrippedCustomMeta(metaDataNode,false);
							//get the type map for the namespace corresponding to the metadata
							Map<String,String> typeMap = this.schemaTypeMaps.get(metadataNamespace);
							//add the type into the xml
							DOMToCustomMetaConvertor.addTypeInfo(metaDocument.getDocumentElement(), typeMap);
							//flatten embedded fields
							Document processedDocument = this.processor.process(metaDocument);
							// convert to a CustomMeta object
							CustomMeta keywordMeta=DOMToCustomMetaConvertor.getCustomMeta(processedDocument, typeMap);
							// save MetaData with the Keyword
							taxKeyword.setKeywordMeta(keywordMeta);
							}
					
				}
			}
			
			// The keyword is recorded and removed from the index before its children are walked,
			// so any later reference to this URI, even from its own descendants, goes to the clone
			// branch.
			this.taxonomyKeywords.add(taxKeyword);
			this.mappedKeywords.put(currentKeywordURI, taxKeyword);
			this.keywords.remove(currentKeywordURI);
			this.keywordCount++;
			// Left is assigned before the children are numbered; a keyword entered at counter 3
			// gets left 4.
			taxKeyword.setKeywordLeft(this.keywordCount );
			
			// grab the Child Keywords; process each one
		
			for(int i = 0; i < keywordChildren.getLength(); i++)
			{
				Node keywordChild  = keywordChildren.item(i);
			    String keywordChildURI = keywordChild.getAttributes().getNamedItem("rdf:resource").getNodeValue();
			    this.buildTaxonomyDocument(keywordChildURI, taxKeyword);
			}
			// Right is assigned after all descendants, so a leaf gets left n and right n+1, and
			// each descendant widens the range by two.
			this.keywordCount++;
			taxKeyword.setKeywordRight(this.keywordCount);

		}
		else if(mappedKeywords.containsKey(currentKeywordURI))
		{
			// keyword already processed under another parent: clone it with its children
			taxKeyword = mappedKeywords.get(currentKeywordURI);
			this.keywordCount++;
			// The clone starts one past the current counter, and the counter then jumps to the
			// first clone's right value so later siblings are numbered after the cloned subtree.
			List<Keyword> clonedKeywords = taxKeyword.clone( this.keywordCount, parentKeyword);
			this.taxonomyKeywords.addAll(clonedKeywords);
			Keyword clonedKeyword = clonedKeywords.get(0);
			this.keywordCount = clonedKeyword.getKeywordRight();
			// Only large clones, more than 10000 keywords, are logged.
			if(clonedKeywords.size() > 10000)
			{
				LOG.debug("MP keyword: {} Cloned {} child keywords",currentKeywordURI,clonedKeywords.size());
			}

		}


		//Reporting
		long currentHeartbeat = System.currentTimeMillis();
		
		// At most one progress line per 30 seconds, and only when debug logging is on.
		if(LOG.isDebugEnabled() && ((currentHeartbeat - this.lastHeartbeat) > (30 * 1000)))
		{
			LOG.debug("Current number of Keywords: {}",taxonomyKeywords.size());
			this.lastHeartbeat = currentHeartbeat;

		}
	}

	//Check if this keyword already has been processed, to avoid unnecessary parsing of nodes
	private boolean isAlreadyStored(String keywordURI)
	{
		// True once the URI has been built in this run; used to skip reading related keywords and
		// metadata again.
		return this.mappedKeywords.containsKey(keywordURI);
	}
}
