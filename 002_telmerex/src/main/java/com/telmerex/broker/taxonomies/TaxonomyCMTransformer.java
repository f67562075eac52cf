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

/**
 * Turns one taxonomy RDF file into a flat list of Keyword objects numbered as nested sets: each
 * keyword gets a left and right value that enclose those of all its descendants. Per-run state
 * lives in fields, so one instance must not run two transformations at once.
 */
public class TaxonomyCMTransformer {
	private static Logger log = LoggerFactory.getLogger(TaxonomyCMTransformer.class);
	
	private static XPathFactory xPathFactory = XPathFactory.newInstance();
	
	private Document originalDocument;
	
	private List<Keyword> taxonomyKeywords;
	private Map<String, Map<String, String>> schemaTypeMaps;
	private String taxonomyURI;
	private Map<String, Element> keywords;
	private Map<String, Keyword> mappedKeywords;
	
	private CustomMetaProcessor processor;
	
	private DocumentBuilderFactory documentFactory;
	
	private int keywordCount = 1;
	
	// passed on to every keyword of this Taxonomy
	private boolean usedForIdentification;
	
	private long lastHeartbeat = 0L;
	
	public TaxonomyCMTransformer(Map<String, Map<String, String>> schemaTypeMaps, boolean usedForIdentification) {
		this.taxonomyKeywords = new ArrayList<Keyword>();
		this.mappedKeywords = new HashMap<String, Keyword>();
		this.schemaTypeMaps = schemaTypeMaps;
		this.processor = new FlatteningCustomMetaEmbeddedFieldsProcessor();
		
		this.documentFactory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, prefixed names such as "tcmt:childKeyword" and "rdf:about"
		// are matched as literal strings, so the file must use exactly these prefixes.
		this.documentFactory.setNamespaceAware(false);
		// do not resolve external entities or DTDs
		try {
			this.documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			this.documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// If the parser rejects these features it is still used; only a warning is logged.
			log.warn("Unable to disable external entity resolution", e);
		}
		
		this.usedForIdentification = usedForIdentification;
	}
	
	/**
	 * Transforms a Taxonomy XML file from Telmerex into a Taxonomy Keyword structure.
	 * @param contentManagerTaxonomyDocument Telmerex XML file which contains a structured Taxonomy
	 * @return taxonomyKeywords List of Taxonomy Keywords, in depth left/right order.
	 * @throws ProcessingException Unable to transform the RDF taxonomy to a resolved list of keywords.
	 */
	public List<Keyword> transformTaxonomy(File contentManagerTaxonomyDocument) throws ProcessingException {
		try {
			log.info("Starting RDF transformation of: {}" , contentManagerTaxonomyDocument);
			
			// reset the keywordCount, so that a repeated transformation
			// does not continue from where the last one ended
			keywordCount = 1;
			// Fresh collections per run, so a list returned by an earlier call is not changed by
			// later calls.
			taxonomyKeywords = new ArrayList<Keyword>();
			mappedKeywords = new HashMap<String, Keyword>();
			
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
					
			originalDocument = documentBuilder.parse(contentManagerTaxonomyDocument);
			
			XPath xpath = xPathFactory.newXPath();
			NodeList foundTaxonomies = (NodeList)xpath.evaluate("/RDF/Taxonomy", originalDocument,
					XPathConstants.NODESET);
			
			// there should not be more than one or less than one taxonomy element
			// in this XML
			if (foundTaxonomies.getLength() != 1) {
				// Zero Taxonomy elements and several Taxonomy elements both fail here, before
				// anything is built.
				throw new ProcessingException("There should only be a single Taxonomy element in the CM Taxonomy XML");
			}
			
			// extract information about this Taxonomy
			Element foundTaxonomy = (Element)foundTaxonomies.item(0);
			taxonomyURI = foundTaxonomy.getAttribute("rdf:about");
			NodeList rootKeywords = foundTaxonomy.getElementsByTagName("tcmt:rootKeyword");
			// the taxonomy URI is bound as an XPath variable instead of being concatenated
			final String boundTaxonomyURI = taxonomyURI;
			// The resolver returns the taxonomy URI for any variable name, so $taxonomyURI is the
			// only variable these expressions can use.
			xpath.setXPathVariableResolver(variableName -> boundTaxonomyURI);
			NodeList foundClasses = (NodeList)xpath.evaluate("/RDF/Class[id=$taxonomyURI]/label",
					originalDocument, XPathConstants.NODESET);
			NodeList foundDescription = (NodeList)xpath.evaluate("/RDF/Class[id=$taxonomyURI]/comment",
					originalDocument, XPathConstants.NODESET);
			
			// A Class with this id and a text label must exist. An empty comment becomes an empty
			// description.
			String taxonomyLabel = foundClasses.item(0).getFirstChild().getNodeValue();
			String taxonomyDescription = foundDescription.item(0).getFirstChild() != null ? foundDescription.item(0).getFirstChild().getNodeValue() : "";
			
			Keyword rootKeyword = new Keyword(taxonomyURI, taxonomyURI, taxonomyLabel, null);
			// Numbering starts at 1 for the root. Example: a root with one leaf child gives root
			// left 1, child left 2 and right 3, and root right 4.
			rootKeyword.setKeywordLeft(keywordCount);
			rootKeyword.setKeywordAbstract(true);
			rootKeyword.setKeywordNavigable(false);
			rootKeyword.setUsedForIdentification(usedForIdentification);
			rootKeyword.setKeywordDescription(taxonomyDescription);
			
			taxonomyKeywords.add(rootKeyword);
			
			// loadKeywords ignores its argument.
			loadKeywords(taxonomyLabel.replaceAll(" ", ""));
			log.debug("Found a Taxonomy Root Keyword in the RDF XML: "+rootKeyword.getKeywordURI());
			
			int numberOfRoots = rootKeywords.getLength();
			log.debug("Processing "+numberOfRoots+" root keywords");
			
			for (int i = 0; i < rootKeywords.getLength(); i++) {
				String rootKeywordURI = rootKeywords.item(i).getAttributes().getNamedItem("rdf:resource").getNodeValue();
				
				log.debug("Processing root keyword: "+rootKeywordURI+"#"+i+" of "+numberOfRoots);
				buildTaxonomyDocument(rootKeywordURI, rootKeyword);
			}
			// The last descendant's right value equals keywordCount, so the root closes one above
			// it.
			rootKeyword.setKeywordRight(keywordCount+1);
			
			log.info("Finished processing RDF resolved {} keywords", taxonomyKeywords.size());
			
			return taxonomyKeywords;
		} catch (ParserConfigurationException e) {
			throw new ProcessingException("Unable to transform taxonomy because no XML parsers are present", e);
		} catch (SAXException e) {
			throw new ProcessingException("Unable to transform taxonomy because of parsing error", e);
		} catch (IOException e) {
			throw new ProcessingException("Unable to transform taxonomy because the XML file could not be opened", e);
		} catch (TransformerException e) {
			throw new ProcessingException("Unable to transform taxonomy because of invalid Taxonomy XML format", e);
		} catch (StorageException e) {
			throw new ProcessingException("Unable to transform taxonomy MetaData",e);
		} catch (XPathExpressionException e) {
			throw new ProcessingException("Unable to transform taxonomy, unable to retrieve keyword metadata", e);
		}
	}
	
	/**
	 * Loads all keywords in local memory.
	 * These keywords should be removed if they are processed.
	 * Any keyword that is not found in this list is already processed and can be
	 * referenced to as a Multi Parent Keyword.
	 * rootName is ignored.
	 */
	private void loadKeywords(String rootName) {
		// Every direct child of RDF that has rdf:about is indexed, including the Taxonomy and
		// Class elements. If a URI repeats, the last element wins.
		keywords = new HashMap<String, Element>();
		
		try {
			log.debug("Loading in memory list of all keyword nodes");
			
			XPath xpath = xPathFactory.newXPath();
			NodeList nodeList = (NodeList)xpath.evaluate("/RDF/*", 
					originalDocument, 
					XPathConstants.NODESET);
			
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				
				Node aboutNode = node.getAttributes().getNamedItem("rdf:about");
				if (aboutNode != null) {
					String uri = aboutNode.getNodeValue();
		            
					keywords.put(uri, (Element)node);
				}
			}
			
			log.debug("Loaded "+keywords.size()+" keywords in memory");
		} catch (XPathExpressionException e) {
			log.error("Unable to execute xpath to load keywords", e);
		}
	}
	
	/**
	 * Build a taxonomy document from a Telmerex example document and does this 
	 * in a recursive manner.
	 * @param currentKeywordURI Current keyword that manages the currentKeywordElement on the stack
	 * @param parentKeyword Parent keyword under which the currentKeyword should reside
	 * @throws ParserConfigurationException 
	 * @throws TransformerException 
	 * @throws StorageException 
	 */
	private void buildTaxonomyDocument(String currentKeywordURI, Keyword parentKeyword) 
		throws ParserConfigurationException, TransformerException, StorageException {
		Keyword taxKeyword = null;
		
		// check if the keyword is not already processed
		if (keywords.containsKey(currentKeywordURI)) {
			Element taxonomyKeyword = keywords.get(currentKeywordURI);
			
			// getElementsByTagName matches at any depth below this element, not only direct
			// children.
			NodeList keywordChildren = taxonomyKeyword.getElementsByTagName("tcmt:childKeyword");
			Node labelKeywordNode = taxonomyKeyword.getElementsByTagName("rdfs:label").item(0);
			Node abstractKeywordNode = taxonomyKeyword.getElementsByTagName("tcmt:isAbstract").item(0);
			Node keywordDescriptionNode = taxonomyKeyword.getElementsByTagName("rdfs:comment").item(0);
			Node keyNode = taxonomyKeyword.getElementsByTagName("tcmt:key").item(0);
			Node metaData = taxonomyKeyword.getElementsByTagName("tcmt:metadata").item(0);
			
			NodeList relatedKeywordsNodes = taxonomyKeyword.getElementsByTagName("tcmt:relatedKeyword");
						
			boolean hasChildren = false;
			if (keywordChildren.getLength() > 0) {
				hasChildren = true;
			}
			
			String keywordLabel = labelKeywordNode.getFirstChild().getNodeValue();
			String keywordAbstract = abstractKeywordNode.getFirstChild().getNodeValue();
			String keywordDescription = (keywordDescriptionNode.getFirstChild() != null ? keywordDescriptionNode.getFirstChild().getNodeValue() : "");
			
			taxKeyword = new Keyword(taxonomyURI, currentKeywordURI, keywordLabel, parentKeyword);
			taxKeyword.setUsedForIdentification(usedForIdentification);
			taxKeyword.setHasKeywordChildren(hasChildren);
			taxKeyword.setKeywordDescription(keywordDescription);
			
			// Only the exact text "true" makes a keyword abstract; any other value makes it
			// navigable.
			if (keywordAbstract.equals("true")) {
				taxKeyword.setKeywordAbstract(true);
				taxKeyword.setKeywordNavigable(false);
			}
			else {
				taxKeyword.setKeywordAbstract(false);
				taxKeyword.setKeywordNavigable(true);
			}
			
			if (keyNode != null && keyNode.hasChildNodes()) {
				taxKeyword.setKeywordKey(keyNode.getFirstChild().getNodeValue());
			}
			
			boolean keywordAlreadyStored = isAlreadyStored(currentKeywordURI);
			
			if (relatedKeywordsNodes != null && relatedKeywordsNodes.getLength() > 0 && !keywordAlreadyStored) {
				for (int counter = 0; counter < relatedKeywordsNodes.getLength(); counter++) {
					Node relatedKeywordURI = relatedKeywordsNodes.item(counter).getAttributes().getNamedItem("rdf:resource");
					taxKeyword.addRelatedKeywordURI(relatedKeywordURI.getNodeValue());
				}
			}
			
			if (metaData != null && metaData.hasChildNodes() && !keywordAlreadyStored) {
				Node metaDataNode = null;
				
				// the first Metadata node in the child nodes contains the element data
				for (int i = 0; i < metaData.getChildNodes().getLength(); i++) {
					metaDataNode = metaData.getChildNodes().item(i);
					if (metaDataNode != null && metaDataNode.getNodeName().equals("Metadata")) {
						break;
					}
				}
				
				// extract the namespace and create a new metaDocument (with nothing in it) 
				// that does not need to match a specific schema
				String metadataNamespace = metaDataNode.getAttributes().getNamedItem("xmlns").getNodeValue();
				
				Document metaDocument = DOMToCustomMetaConvertor.getStrippedCustomMeta(metaDataNode, false);
				// The type map is chosen by the xmlns value on the Metadata element.
				Map<String, String> typeMap = schemaTypeMaps.get(metadataNamespace);
				DOMToCustomMetaConvertor.addTypeInfo(metaDocument.getDocumentElement(), typeMap);
				
				// flatten embedded fields
				Document processedDocument = processor.process(metaDocument);
				CustomMeta keywordMeta = DOMToCustomMetaConvertor.getCustomMeta(processedDocument, typeMap);
				taxKeyword.setKeywordMeta(keywordMeta);
			}
			
			// the keyword is processed destroy it 
			taxonomyKeywords.add(taxKeyword);
			mappedKeywords.put(currentKeywordURI, taxKeyword);
			
			// This removal must come after mappedKeywords.put, so that a later reference to the
			// same URI finds the keyword in the multi-parent branch.
			keywords.remove(currentKeywordURI);
			
			// Left is set before the children are recursed into and right after, so every
			// descendant's numbers fall strictly between them.
			keywordCount++;
			taxKeyword.setKeywordLeft(keywordCount);
			
			for (int i = 0; i < keywordChildren.getLength(); i++) {
				Node keywordChild = keywordChildren.item(i);
				String keywordChildURI = keywordChild.getAttributes().getNamedItem("rdf:resource").getNodeValue();
				
				buildTaxonomyDocument(keywordChildURI, taxKeyword);
			}
			
			keywordCount++;
			taxKeyword.setKeywordRight(keywordCount);
		} 
		else if (mappedKeywords.containsKey(currentKeywordURI)) {
			// the keyword is already processed, so it is Multi Parent
			taxKeyword = mappedKeywords.get(currentKeywordURI);
			
			keywordCount++;
			// The clone receives the next number and the new parent. Numbering then resumes from
			// the right value of the first returned keyword, so later siblings do not overlap the
			// copied subtree.
			List<Keyword> clonedKeywords = taxKeyword.clone(keywordCount, parentKeyword);
			taxonomyKeywords.addAll(clonedKeywords);
			
			Keyword clonedKeyword = clonedKeywords.get(0);
			keywordCount = clonedKeyword.getKeywordRight();
			
			if (clonedKeywords.size() > 10000) {
				log.debug("MP keyword: {} Cloned {} child keywords", currentKeywordURI, clonedKeywords.size());
			}
		}
		
		long currentHeartbeat = System.currentTimeMillis();
		
		// Progress is logged at most once per 30 seconds. Because lastHeartbeat starts at 0, the
		// first call with debug enabled logs at once.
		if (log.isDebugEnabled() && (currentHeartbeat - lastHeartbeat) > 30000) {
			log.debug("Current number of Keywords: {}", taxonomyKeywords.size());
			lastHeartbeat = currentHeartbeat;
		}
	}
	
	/**
	 * Check if the keyword already exists or not,
	 * if the keyword already exists in the map then it's a multi parent keyword.
	 * @param keywordURI RDF URI for keyword
	 * @return true if the keyword was already processed
	 */
	private boolean isAlreadyStored(String keywordURI) {
		// True once the URI has been put into mappedKeywords.
		return mappedKeywords.containsKey(keywordURI);
	}
}
