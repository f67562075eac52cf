/*
 * Turns a category keyword and its keywords into one RDF/OWL XML string for a taxonomy.
 * buildContent sorts the keyword list by depth and then left position, loads an RDF skeleton from
 * the classpath (or a built-in fallback), and swaps the skeleton's placeholder publication URI for
 * the category's own. addOWLCategory then builds a tcmt:Taxonomy entry listing the root keywords,
 * an owl:Class for the category, and one element per distinct keyword with its parent, related and
 * child links plus optional metadata. It inserts all of this just before the skeleton's closing
 * rdf:RDF tag. Metadata comes from the supplied KeywordMeta list, matched on publication id and
 * item id.
 */
package com.telmerex.deployer.builders.taxonomy;

import com.telmerex.storage.CustomMetaValue;
import com.telmerex.storage.Keyword;
import com.telmerex.storage.KeywordMeta;
import com.telmerex.storage.KeywordRelation;
import com.telmerex.util.FileUtils;
import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;
import com.telmerex.util.xml.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaxonomyTreeOWLBuilder {
    private static Logger log = LoggerFactory.getLogger(TaxonomyTreeOWLBuilder.class);

    private static final String BASE_STRUCTURE = "taxonomyOWLBaseStructure.xml";

    private TaxonomyTreeOWLBuilder() {}

    /**
     * Sorts taxItems in place, so the caller's list is reordered. Keywords are then written depth
     * by depth, and when a keyword appears twice the first copy after sorting is the one kept.
     */
    public static String buildContent(Keyword category, List<Keyword> taxItems, List<KeywordMeta> keywordMetas) {
        // Order keywords by depth, then by left position
        Collections.sort(taxItems, new KeywordsForward());

        String baseStructure = getBaseStructure();
        // For publication 5 the URI is "tcm:0-5-1". String.replace swaps every occurrence of
        // "tcm:0-3-1", so the fallback's tcmc namespace "tcm:0-3-1/Categories#" becomes
        // "tcm:0-5-1/Categories#" as well.
        String publicationURI = "tcm:0-" + category.getPublicationId() + "-1";
        baseStructure = baseStructure.replace("tcm:0-3-1", publicationURI);

        String taxStart = addOWLCategory(baseStructure, category, taxItems, publicationURI, keywordMetas);


        return taxStart;
    }

    private static String addOWLCategory(String baseStructure, Keyword category, List<Keyword> taxItems, String publicationURI, List<KeywordMeta> keywordMetas) {
        // For publication 5 and category id 12 this gives "tcm:5-12-512", the exact parent value a
        // keyword must carry to count as a root keyword.
        String taxonomyURI = "tcm:" + category.getPublicationId() + "-" + category.getId() + "-512";

        String label = category.getName();
        // owlLabel is used as the element name tcmc:<owlLabel> for every keyword and as the
        // fragment of the category class URI, so it is made file-safe and then stripped down to
        // alphanumeric characters.
        String owlLabel = URIUtils.createFileSafeName(label);

        owlLabel = XMLUtils.removeNonAlphaNumericChars(owlLabel);

        String categoryDefinition =
                "<tcmt:Taxonomy rdf:about=\"" + taxonomyURI + "\">" +
                        "<rdfs:label>" + XMLUtils.escape(label) + "</rdfs:label>";


        // Append Root Keywords (Categories)
        for (Keyword keyword : taxItems) {
            // Only keywords whose parent string equals the taxonomy URI are listed as roots; a
            // keyword with a null parent is skipped here.
            if (taxonomyURI.equals(keyword.getParent())) {
                String uri = new TCMURI(keyword.getPublicationId(), keyword.getId(), keyword.getItemType(), 0).toString();
                categoryDefinition += "<tcmt:rootKeyword rdf:resource=\"" + uri + "\" />";
            }
        }

        // The Metadata block is written only when a matching KeywordMeta exists. A match whose
        // custom values are null still produces an empty Metadata element.
        KeywordMeta categoryMeta = getKeywordMeta(category, keywordMetas);
        if(categoryMeta != null) {
            categoryDefinition += "<tcmt:metadata rdf:parseType=\"Literal\">" +
                    "<Metadata xmlns=\"uuid:85E83C91-B2C3-4C7A-AB64-01CD45A8DB33\">";
            if (categoryMeta.getCustomMetaValues() != null) {
                for (CustomMetaValue customMetaValue : categoryMeta.getCustomMetaValues()) {
                    categoryDefinition += "<" + customMetaValue.getKeyName() + ">" + XMLUtils.escape(customMetaValue.getValue()) + "</" + customMetaValue.getKeyName() + ">";
                }
            }
            categoryDefinition += "</Metadata>" +
                    "</tcmt:metadata>";
        }
        // Closes the Taxonomy entry and adds the category's owl:Class, whose parentCategory points
        // back at its own class URI. A null description becomes an empty rdfs:comment.
        categoryDefinition +=
                "</tcmt:Taxonomy>" +
                        "<owl:Class rdf:about=\"" + publicationURI + "/Categories#" + owlLabel + "\">" +
                        "<rdfs:subClassOf rdf:resource=\"http://www.telmerex.com/ContentManager/5.2/Taxonomies#Keyword\" />" +
                        "<rdfs:label>" + XMLUtils.escape(label) + "</rdfs:label>" +
                        "<rdfs:comment>" + (category.getDescription() == null ? "" : XMLUtils.escape(category.getDescription())) + "</rdfs:comment>" +
                        "<tcmt:id>" + taxonomyURI + "</tcmt:id>" +
                        "<tcmt:parentCategory rdf:resource=\"" + publicationURI + "/Categories#" + owlLabel + "\" />" +
                        "</owl:Class>";


        String allString = categoryDefinition;
        // Holds the keyword URIs already written, so a keyword listed twice in taxItems yields a
        // single element.
        List<String> processedKeywords = new ArrayList<>();

        for (Keyword keyword : taxItems) {
            String uri = new TCMURI(keyword.getPublicationId(), keyword.getId(), keyword.getItemType(), 0).toString();
            if (!processedKeywords.contains(uri)) {
                processedKeywords.add(uri);

                // parentKeyword is written straight from getParent(), so a root keyword points at
                // the taxonomy URI. The key and description fall back to empty text when null.
                String keywordDefinition =
                        "<tcmc:" + owlLabel + " rdf:about=\"" + uri + "\">" +
                                "<rdfs:label>" + XMLUtils.escape(keyword.getName()) + "</rdfs:label>" +
                                "<rdfs:comment>" + (keyword.getDescription() == null ? "" : XMLUtils.escape(keyword.getDescription())) + "</rdfs:comment>" +
                                "<tcmt:key>" + (keyword.getKey() != null ? XMLUtils.escape(keyword.getKey()) : "") + "</tcmt:key>" +
                                "<tcmt:isAbstract>" + XMLUtils.escape(Boolean.valueOf(keyword.isAbstract())) + "</tcmt:isAbstract>" +
                                "<tcmt:isRoot>false</tcmt:isRoot>" +
                                "<tcmt:parentKeyword rdf:resource=\"" + keyword.getParent() + "\" />";

                if(keyword.getKeywordRelations() != null) {
                    for(KeywordRelation kr : keyword.getKeywordRelations()) {
                        // Related keywords are addressed with item type 1024 and the source
                        // keyword's publication id. For example, publication 5 and target id 40
                        // give "tcm:5-40-1024".
                        String uriRelation = "tcm:" + keyword.getPublicationId() + "-" + kr.getKeywordRelationPK().getKeywordToId() + "-1024";
                        keywordDefinition += "<tcmt:relatedKeyword rdf:resource=\"" + uriRelation + "\"/>";
                    }
                }

                // Children are found by scanning the whole list for keywords whose parent equals
                // this keyword's URI. This separate list drops repeated children.
                List<String> processedChildren = new ArrayList<>();
                for (Keyword possibleChild : taxItems) {
                    if (uri.equals(possibleChild.getParent())) {
                        String childURI = new TCMURI(possibleChild.getPublicationId(), possibleChild.getId(), possibleChild.getItemType(), 0).toString();

                        if (!processedChildren.contains(childURI)) {
                            processedChildren.add(childURI);
                            keywordDefinition += "<tcmt:childKeyword rdf:resource=\"" + childURI + "\" />";
                        }
                    }
                }

                KeywordMeta keywordMeta = getKeywordMeta(keyword, keywordMetas);
                if(keywordMeta != null) {
                    keywordDefinition += "<tcmt:metadata rdf:parseType=\"Literal\">" +
                            "<Metadata xmlns=\"uuid:85E83C91-B2C3-4C7A-AB64-01CD45A8DB33\">";
                    if (keywordMeta.getCustomMetaValues() != null) {
                        for (CustomMetaValue customMetaValue : keywordMeta.getCustomMetaValues()) {
                            keywordDefinition += "<" + customMetaValue.getKeyName() + ">" + XMLUtils.escape(customMetaValue.getValue()) + "</" + customMetaValue.getKeyName() + ">";
                        }
                    }
                    keywordDefinition += "</Metadata>" +
                            "</tcmt:metadata>";
                }

                keywordDefinition += "</tcmc:" + owlLabel + ">";

                allString = allString + keywordDefinition;
            }
        }

        // The closing tag is appended here, and then the skeleton's "</rdf:RDF>" is replaced by
        // this string. That places every definition just before the end of the root element and
        // keeps the root closed.
        allString += "</rdf:RDF>";

        return baseStructure.replace("</rdf:RDF>", allString);
    }

    /**
     * Linear search that returns the first KeywordMeta whose publication id and item id match the
     * keyword. A null list or no match returns null, which callers read as "no metadata".
     */
    private static KeywordMeta getKeywordMeta(Keyword keyword, List<KeywordMeta> keywordMetas) {
        if(keywordMetas != null) {
            for (KeywordMeta keywordMeta : keywordMetas) {
                if (keywordMeta.getPublicationId() == keyword.getPublicationId() &&
                        keywordMeta.getItemId() == keyword.getId()) {
                    return keywordMeta;
                }
            }
        }

        return null;
    }

    /**
     * Reads the skeleton resource as UTF-8 through this class's class loader. On IOException it
     * logs a warning and falls back to an empty rdf:RDF root that declares the owl, rdf, rdfs,
     * xsd, tcmt and tcmc prefixes.
     */
    private static String getBaseStructure() {
        InputStream inputStream = TaxonomyTreeOWLBuilder.class.getClassLoader().getResourceAsStream(BASE_STRUCTURE);
        try {
            return FileUtils.readEncodedFile(inputStream, "UTF-8");
        } catch (IOException e) {
            log.warn("Could not get basic structure of a taxonomy tree because of: " + e.getMessage(), e);
            return "<rdf:RDF xmlns:owl=\"http://www.w3.org/2002/07/owl#\" " +
                    "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" " +
                    "xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema#\" " +
                    "xmlns:tcmt=\"http://www.telmerex.com/ContentManager/5.2/Taxonomies#\" " +
                    "xmlns:tcmc=\"tcm:0-3-1/Categories#\"> " +
                    "</rdf:RDF>";
        }
    }

    /**
     * Orders keywords by ascending depth and then ascending left position. For example, (depth 1,
     * left 7) comes before (depth 2, left 2), which comes before (depth 2, left 5). A null first
     * argument sorts first.
     */
    private static class KeywordsForward implements Comparator<Keyword> {
        @Override
        public int compare(Keyword first, Keyword second) {
            if (first == null) {
                return -1;
            }
            if (second == null) {
                return 1;
            }
            if (first.getDepth() != second.getDepth()){
                return first.getDepth() - second.getDepth();
            }
            return first.getLeft() - second.getLeft();
        }
    }
}
