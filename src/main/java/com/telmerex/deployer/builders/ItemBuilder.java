/*
 * Abstract base for builders that turn storage-side item data into transport package objects,
 * adding three helpers to TransportEntityBuilder that subclasses such as PageBuilder call while
 * filling an item. getCustomMetaData renders custom metadata values as a typed XML Metadata
 * element, using the DocumentBuilder created once per instance in the constructor. getCategories
 * and getStructureGroupId read the same related keyword list and split it by facet type. Type 4
 * entries feed only the structure group id. Other non-null entries that have a category name
 * become keywords grouped under their category.
 */
package com.telmerex.deployer.builders;

import com.telmerex.broker.querying.MetadataType;
import com.telmerex.storage.CustomMetaValue;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.transport.transportpackage.Category;
import com.telmerex.transport.transportpackage.CustomMetaData;
import com.telmerex.transport.transportpackage.IdHolder;
import com.telmerex.transport.transportpackage.Keyword;
import com.telmerex.util.TCMURI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ItemBuilder extends TransportEntityBuilder {
    private final Logger LOG = LoggerFactory.getLogger(ItemBuilder.class);
    private static final String METADATA_NODE = "Metadata";

    /**
     * to transform the "metadata" for CM data
     */
    private DocumentBuilder documentBuilder;

    /**
     * Builds the parser with default factory settings; a ParserConfigurationException is logged
     * and not rethrown, so construction of the builder itself always completes.
     */
    public ItemBuilder() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            documentBuilder = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            LOG.error("Error creating the document builder.", e);
        }
    }

    /**
     * Convert the {@link CustomMetaValue} to the {@link CustomMetaData}
     *
     * @param customMetaValues list of {@link CustomMetaValue}
     * @return {@link CustomMetaData}
     */
    protected CustomMetaData getCustomMetaData(List<CustomMetaValue> customMetaValues) {
        LOG.debug("Converting CustomMetaValue to CustomMetaData.");
        CustomMetaData customMetaData = new CustomMetaData();
        // Each call starts a new Document, so the Metadata element and its children belong to this
        // call alone; an empty list yields a Metadata element with no children.
        Document doc = documentBuilder.newDocument();
        Element metadata = doc.createElement(METADATA_NODE);
        for (CustomMetaValue customMetaValue : customMetaValues) {
            // The string form is taken first and kept for every type except DATE, which replaces
            // it below; a FLOAT value therefore keeps its toString text, such as 12.5.
            String value = customMetaValue.getValue().toString();
            // The key name becomes the element name, so it must be a valid XML name; otherwise
            // createElement throws a DOMException.
            Element custom = doc.createElement(customMetaValue.getKeyName());
            String customMetaDataType = "";
            if (customMetaValue.getMetadataType() == MetadataType.DATE) {
                // A new SimpleDateFormat per value means no formatter instance is shared between
                // calls; it formats in the JVM default time zone and leaves out milliseconds and
                // zone offset.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                value = dateFormat.format(customMetaValue.getValue());
                customMetaDataType = "dateTime";
            } else if (customMetaValue.getMetadataType() == MetadataType.FLOAT) {
                customMetaDataType = "decimal";
            } else {
                customMetaDataType = "normalizedString";
            }
            // The type attribute carries an XML Schema type name: dateTime for DATE, decimal for
            // FLOAT and normalizedString for every other metadata type.
            custom.setAttribute("type", customMetaDataType);
            LOG.debug("CustomMetaData type [{}] relative to CustomMetaValue type [{}]", customMetaDataType, customMetaValue.getMetadataType());
            custom.appendChild(doc.createTextNode(value));
            metadata.appendChild(custom);
        }

        // The Metadata element is handed over as the result without being appended to the document
        // as its root.
        customMetaData.setTransportPackageMetaData(metadata);

        return customMetaData;
    }

    /**
     * Add the list {@link RelatedKeyword} to the list {@link Category}
     *
     * @param relatedKeywords list of {@link RelatedKeyword}
     * @return list of {@link Category}
     */
    public List<Category> getCategories(List<RelatedKeyword> relatedKeywords) {
        LOG.debug("Converting RelatedKeyword to Category.");
        // The TreeMap keyed by category name merges keywords of the same category into one
        // Category and returns categories sorted by name in case-sensitive String order; a null
        // list, or one with no usable entries, gives an empty list.
        Map<String, Category> mappedCategories = new TreeMap<String, Category>();
        if (null != relatedKeywords) {
            for (RelatedKeyword relatedKeyword : relatedKeywords) {
                // structure group facets (type 4) do not produce a category
                if (relatedKeyword != null && relatedKeyword.getTaxFacetType() != 4) {
                    String categoryName = relatedKeyword.getCategoryName();
                    LOG.debug("Found a category: {}", categoryName);
                    // Entries without a category name are skipped, as are null entries and
                    // structure group facets.
                    if (null != categoryName) {
                        Category category;
                        if (mappedCategories.containsKey(categoryName)) {
                            category = mappedCategories.get(categoryName);
                        } else {
                            category = new Category(categoryName);
                            mappedCategories.put(categoryName, category);
                        }

                        String keywordName = relatedKeyword.getKeywordName();
                        int keywordId = relatedKeyword.getKeywordId();
                        int taxonomyId = relatedKeyword.getTaxonomyId();
                        int publicationId = relatedKeyword.getPublicationId();
                        // Both URIs are built as text in the form tcm:publication-id-number; for
                        // publication 5, keyword 7 and taxonomy 3 this gives tcm:5-7-1024 and
                        // tcm:5-3-512.
                        String keywordUri = "tcm:" + publicationId + "-" + keywordId + "-" + 1024;
                        String taxonomyUri = "tcm:" + publicationId + "-" + taxonomyId + "-" + 512;
                        LOG.debug("Created keywordUri: " + keywordUri);
                        LOG.debug("Created taxonomyUri: " + taxonomyUri);

                        Keyword keyword = new Keyword();
                        keyword.setKeywordId(keywordUri);
                        keyword.setTaxonomyId(taxonomyUri);
                        keyword.setKeywordName(keywordName);
                        // The keyword name is used both as the name and as the body of the
                        // keyword.
                        keyword.setBody(keywordName);

                        // Keywords are appended in list order, and a keyword that appears twice in
                        // the input is added twice to its category.
                        category.addKeywordToList(keyword);
                        LOG.debug("Added keyword to the category.");
                    }
                }
            }
        }
        return new ArrayList<Category>(mappedCategories.values());
    }

    /**
     * Get the structure group {@link IdHolder} from the first structure group facet in the {@link RelatedKeyword} list
     *
     * @param relatedKeywords list of {@link RelatedKeyword}
     * @return the structure group id, or null if none is found
     */
    public IdHolder getStructureGroupId(List<RelatedKeyword> relatedKeywords) {
        IdHolder structureGroupId = null;
        if (null != relatedKeywords) {
            boolean found = false;
            // The found flag ends the loop at the first non-null entry with facet type 4, so later
            // type 4 entries are ignored; null is returned when there is no such entry or the list
            // is null.
            for (int i = 0; i < relatedKeywords.size() && !found; i++) {
                RelatedKeyword relatedKeyword = relatedKeywords.get(i);
                if (null != relatedKeyword && relatedKeyword.getTaxFacetType() == 4) {
                    structureGroupId = new IdHolder();
                    // The id is built from the facet's publication id, its taxonomy id and its
                    // facet type, which is always 4 here, with 0 as the last argument.
                    structureGroupId.setId(new TCMURI(
                            relatedKeyword.getPublicationId(),
                            relatedKeyword.getTaxonomyId(),
                            relatedKeyword.getTaxFacetType(),
                            0
                    ));
                    found = true;
                }
            }
        }
        return structureGroupId;
    }
}
