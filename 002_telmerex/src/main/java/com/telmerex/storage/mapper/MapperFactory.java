/*
 * Converts between two families of types: the storage entities in com.telmerex.storage and the
 * broker, metadata and personalization objects used elsewhere in the code. Most mappers work in
 * pairs, one per direction, and return null when given null, logging at debug level. Some mappers
 * build on others: item metadata gets its categories from mapCategories, binary metadata gets its
 * custom fields from mapCustomMeta, and the list and collection mappers loop over the single-item
 * mappers and drop null results. The class holds no state apart from its logger, so any method can
 * be called at any time and in any order.
 */
package com.telmerex.storage.mapper;

import com.telmerex.broker.linking.LinkInfoImpl;
import com.telmerex.broker.references.Reference;
import com.telmerex.broker.schemas.SchemaImpl;
import com.telmerex.broker.xslt.XSLT;
import com.telmerex.broker.xslt.XSLTImpl;
import com.telmerex.data.BinaryData;
import com.telmerex.data.BinaryDataBuffer;
import com.telmerex.data.CharacterData;
import com.telmerex.data.CharacterDataString;
import com.telmerex.dcp.ComponentPresentation;
import com.telmerex.linking.LinkInfo;
import com.telmerex.meta.BinaryMeta;
import com.telmerex.meta.Category;
import com.telmerex.meta.ComponentPresentationMeta;
import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.Item;
import com.telmerex.meta.NameValuePair;
import com.telmerex.meta.PublicationMeta;
import com.telmerex.personalization.CustomerCharacteristic;
import com.telmerex.personalization.TrackingKey;
import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.BinaryVariantPK;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.CustomMetaValue;
import com.telmerex.storage.DynamicLink;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.KeywordMeta;
import com.telmerex.storage.KeywordRelation;
import com.telmerex.storage.PageContent;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.PageVisit;
import com.telmerex.storage.Publication;
import com.telmerex.storage.ReferenceEntry;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.storage.Schema;
import com.telmerex.storage.StructureGroup;
import com.telmerex.storage.TaxonomyItem;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.TimeFrame;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.WrappableDAO;
import com.telmerex.storage.mapper.componentpresentations.ASCXComponentPresentationImpl;
import com.telmerex.storage.mapper.componentpresentations.ASPComponentPresentationImpl;
import com.telmerex.storage.mapper.componentpresentations.ComponentPresentationImpl;
import com.telmerex.storage.mapper.componentpresentations.JSPComponentPresentationImpl;
import com.telmerex.storage.mapper.componentpresentations.XMLComponentPresentationImpl;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.timeframes.Timeframe;
import com.telmerex.tracking.pages.TrackedPage;
import com.telmerex.user.User;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapperFactory {

    /**
     * Shared by every mapper to log the null-input and failure cases at debug, warn or error
     * level.
     */
    private static final Logger log = LoggerFactory.getLogger(MapperFactory.class);

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private MapperFactory() {
    }

    /**
     * Passing null as the desired subtype means the loop in the two-argument overload never stops
     * early, so it returns the innermost DAO that is not itself a WrappableDAO.
     */
    public static BaseDAO getWrappedDAO(BaseDAO dao) {
        return getWrappedDAO(null, dao);
    }

    /**
     * Follows the chain of wrappers, calling getWrapped, until it reaches a DAO that is an
     * instance of desiredSubType or one that cannot be unwrapped. For example, if A wraps B and B
     * wraps a plain DAO C, asking for B's type returns B, and asking for null returns C. If the
     * start DAO already matches, it is returned without being unwrapped.
     */
    public static BaseDAO getWrappedDAO(Class<? extends BaseDAO> desiredSubType, BaseDAO dao) {
        BaseDAO item = dao;

        // desiredSubType is checked before each step, so a match at any depth ends the walk there.
        while (item instanceof WrappableDAO && !(desiredSubType != null && desiredSubType.isInstance(item))) {
            item = ((WrappableDAO) item).getWrapped();
        }

        return item;
    }

    /**
     * Picks the type by a case-sensitive prefix check, so "JSP 2.0" maps to JSP but "jsp" falls
     * through. Null or any unrecognised text maps to TXT. "ASCX..." does not begin with "ASP", so
     * the ASP test placed before it cannot capture it.
     */
    public static ComponentPresentationTypeEnum getComponentPresentationType(String type) {
        if (type != null) {
            if (type.startsWith("JSP")) {
                return ComponentPresentationTypeEnum.JSP;
            } else if (type.startsWith("ASP")) {
                return ComponentPresentationTypeEnum.ASP;
            } else if (type.startsWith("ASCX")) {
                return ComponentPresentationTypeEnum.ASCX;
            } else if (type.startsWith("XML")) {
                return ComponentPresentationTypeEnum.XML;
            } else if (type.startsWith("REL")) {
                return ComponentPresentationTypeEnum.REL;
            }
        }

        return ComponentPresentationTypeEnum.TXT;
    }

    /**
     * Wraps the storage metadata in the metadata implementation that matches its runtime subtype
     * and loads its related keywords as lazily loaded categories. An ItemMeta that is none of the
     * four subtypes checked here gives null, just as a null argument does.
     */
    public static Item mapItemMetaInstance(ItemMeta itemMeta) {
        if (itemMeta != null) {
            ItemImpl item = null;
            if (itemMeta instanceof ComponentMeta) {
                item = new ComponentMetaImpl((ComponentMeta) itemMeta);
                item.setCategories(MapperFactory.mapCategories(itemMeta.getRelatedKeywords(), true));
            } else if (itemMeta instanceof PageMeta) {
                item = new PageMetaImpl((PageMeta) itemMeta);
                item.setCategories(MapperFactory.mapCategories(itemMeta.getRelatedKeywords(), true));
            } else if (itemMeta instanceof TemplateMeta) {
                item = new TemplateMetaImpl((TemplateMeta) itemMeta);
                item.setCategories(MapperFactory.mapCategories(itemMeta.getRelatedKeywords(), true));
            } else if (itemMeta instanceof KeywordMeta) {
                item = new KeywordMetaImpl((KeywordMeta) itemMeta);
                item.setCategories(MapperFactory.mapCategories(itemMeta.getRelatedKeywords(), true));
            }
            return item;
        } else {
            return null;
        }
    }

    /**
     * The nested storage user goes through mapUserInstance, so a characteristic without a user
     * gets a null user instead of failing.
     */
    public static CustomerCharacteristic mapCustomerCharacteristicInstance(com.telmerex.storage.CustomerCharacteristic cc) {
        if (cc != null) {
            return new CustomerCharacteristicImpl(mapUserInstance(cc.getUser()), cc.getName(), cc.getValue());
        } else {
            return null;
        }
    }

    public static User mapUserInstance(com.telmerex.storage.User user) {
        if (user != null) {
            // Copies presentation id, user id and login in constructor order, so the broker user
            // always carries the storage id.
            return new UserImpl(user.getPresentationId(), user.getUserId(), user.getUserLogin());
        } else {
            return null;
        }
    }

    /**
     * Builds a storage user from the presentation id and login, and copies the id only if it is
     * positive. An id of zero or less is left to whatever the storage constructor assigns, so an
     * unsaved user is not given a made-up key.
     */
    public static com.telmerex.storage.User mapUserInstance(User user) {
        if (user != null) {
            com.telmerex.storage.User newUser = new com.telmerex.storage.User(user.getPresentationId(), user.getLogin());
            if (user.getId() > 0) {
                newUser.setUserId(user.getId());
            }
            return newUser;
        } else {
            return null;
        }
    }

    /**
     * Does the same as the customer characteristic mapper, but for tracking keys: the user is
     * mapped first and the name and value are copied as they are.
     */
    public static TrackingKey mapTrackingKeyInstance(com.telmerex.storage.TrackingKey tk) {
        if (tk != null) {
            return new TrackingKeyImpl(MapperFactory.mapUserInstance(tk.getUser()), tk.getName(), tk.getValue());
        } else {
            return null;
        }
    }

    /**
     * Maps field by field into the broker LinkInfoImpl, passing arguments in the constructor's
     * order. The component position is passed in the slot the reverse mapper reads back as the
     * anchor.
     */
    public static LinkInfo mapLinkInfoInstance(com.telmerex.storage.LinkInfo linkInfo) {
        if (linkInfo != null) {
            return new LinkInfoImpl(linkInfo.getPublicationId(),
                    linkInfo.getPageId(),
                    linkInfo.getComponentId(),
                    linkInfo.getTemplateId(),
                    linkInfo.getTemplatePriority(),
                    linkInfo.getComponentPosition(),
                    linkInfo.getUrl());
        } else {
            return null;
        }
    }

    /**
     * Reverses the storage-to-broker mapping. Note the renames: anchor goes to componentPosition,
     * component template id and priority go to templateId and templatePriority, and page URL goes
     * to url.
     */
    public static com.telmerex.storage.LinkInfo mapLinkInfoInstance(LinkInfo lInfo) {
        if (lInfo != null) {
            com.telmerex.storage.LinkInfo linkInfo = new com.telmerex.storage.LinkInfo();
            linkInfo.setComponentId(lInfo.getComponentId());
            linkInfo.setComponentPosition(lInfo.getAnchor());
            linkInfo.setPageId(lInfo.getPageId());
            linkInfo.setPublicationId(lInfo.getPublicationId());
            linkInfo.setTemplateId(lInfo.getComponentTemplateId());
            linkInfo.setTemplatePriority(lInfo.getComponentTemplatePriority());
            linkInfo.setUrl(lInfo.getPageURL());
            return linkInfo;
        } else {
            return null;
        }
    }

    /**
     * Never returns null: a null list gives an empty list, and elements that map to null (null
     * entries) are skipped, so the result may be shorter than the input.
     */
    public static List<com.telmerex.storage.LinkInfo> mapLinkInfoInstance(List<LinkInfo> linkInfos) {
        List<com.telmerex.storage.LinkInfo> result = new ArrayList<>();
        if (linkInfos != null) {
            for (LinkInfo l : linkInfos) {
                com.telmerex.storage.LinkInfo linkInfo = mapLinkInfoInstance(l);
                if (linkInfo != null) {
                    result.add(linkInfo);
                }
            }
        }
        return result;
    }

    /**
     * Mirrors the list mapper above in the storage-to-broker direction, with the same empty-list
     * and skip-null behaviour.
     */
    public static List<LinkInfo> mapLinkInfoInstances(List<com.telmerex.storage.LinkInfo> linkInfos) {
        List<LinkInfo> result = new ArrayList<>();
        if (linkInfos != null) {
            for (com.telmerex.storage.LinkInfo l : linkInfos) {
                LinkInfo linkInfo = mapLinkInfoInstance(l);
                if (linkInfo != null) {
                    result.add(linkInfo);
                }
            }
        }
        return result;
    }

    /**
     * Groups the flat storage rows into one NameValuePair per key name, adding later values with
     * the same key to the existing pair. For example, rows (colour, red), (size, L), (colour,
     * blue) give two pairs: colour with [red, blue] and size with [L]. Null or empty input gives a
     * CustomMeta backed by an empty map instead of null.
     */
    public static CustomMeta mapCustomMeta(List<CustomMetaValue> metaValues) {
        if (metaValues == null || metaValues.isEmpty()) {
            log.debug("No data provided for mapping; mapping to empty custom meta");
            return new CustomMeta("custom-meta", new HashMap<String, NameValuePair>(), null);
        }

        // LinkedHashMap keeps keys in the order they first appear in the rows.
        final Map<String, NameValuePair> nameValuePairs = new LinkedHashMap<>();
        for (CustomMetaValue metaValue : metaValues) {
            if (nameValuePairs.containsKey(metaValue.getKeyName())) {
                // For a repeated key only the value is added; the metadata type stays the one
                // taken from the key's first row.
                final NameValuePair nameValuePair = nameValuePairs.get(metaValue.getKeyName());
                nameValuePair.addValue(metaValue.getValue());
            } else {
                final NameValuePair nameValuePair = new NameValuePair(metaValue.getKeyName(), metaValue.getMetadataType(), metaValue.getValue());
                nameValuePairs.put(metaValue.getKeyName(), nameValuePair);
            }
        }

        if (!nameValuePairs.isEmpty()) {
            return new CustomMeta("custom-meta", nameValuePairs, null);
        } else {
            log.debug("Empty metaValues (empty data provided for mapping); mapping to empty custom meta");
            return new CustomMeta("custom-meta", new HashMap<String, NameValuePair>(), null);
        }
    }

    /**
     * Eager form: the keywords are built as plain Keyword objects, not lazy ones.
     */
    public static Category[] mapCategories(List<RelatedKeyword> relatedKeywords) {
        return mapCategories(relatedKeywords, false);
    }

    /**
     * Groups related keywords by category name and returns one Category per name, each holding its
     * keywords in input order. Null entries, entries with tax facet type 4 and entries with no
     * category name are skipped. Null input gives an empty array.
     */
    public static Category[] mapCategories(List<RelatedKeyword> relatedKeywords, boolean lazyKeywordLoad) {
        // TreeMap sorts the returned categories by name, e.g. keywords in "Colour", "Brand",
        // "Colour" give [Brand, Colour], and Colour holds two keywords.
        Map<String, Category> mappedCategories = new TreeMap<>();
        if (relatedKeywords != null) {
            for (RelatedKeyword relatedKeyword : relatedKeywords) {
                if (relatedKeyword != null && relatedKeyword.getTaxFacetType() != 4) {
                    String categoryName = relatedKeyword.getCategoryName();
                    if (categoryName != null) {
                        Category category;
                        if (mappedCategories.containsKey(categoryName)) {
                            category = mappedCategories.get(categoryName);
                        } else {
                            category = new Category();
                            category.setName(categoryName);
                            mappedCategories.put(categoryName, category);
                        }

                        String keywordName = relatedKeyword.getKeywordName();
                        int keywordId = relatedKeyword.getKeywordId();
                        int taxonomyId = relatedKeyword.getTaxonomyId();
                        int publicationId = relatedKeyword.getPublicationId();
                        // 1024 is the keyword item type, 512 the taxonomy item type
                        String keywordUri = "tcm:" + publicationId + "-" + keywordId + "-" + 1024;
                        String taxonomyUri = "tcm:" + publicationId + "-" + taxonomyId + "-" + 512;
                        Keyword keyword;

                        // The lazy flag picks LazyKeywordImpl over a fully built Keyword; both get
                        // the same taxonomy URI, keyword URI and name.
                        if (lazyKeywordLoad) {
                            keyword = new LazyKeywordImpl(taxonomyUri, keywordUri, keywordName);
                        } else {
                            keyword = new Keyword(taxonomyUri, keywordUri, keywordName);
                        }
                        category.addKeyword(keyword);
                    }
                }
            }
        }
        return mappedCategories.values().toArray(new Category[mappedCategories.values().size()]);
    }

    /**
     * Parses the keyword URI to get item id, publication id and item type, and uses the keyword
     * name as both title and keyword name. A URI that cannot be parsed ends in a ParseException
     * for the caller. Custom metadata is copied only if present, so existing defaults are not
     * replaced with null.
     */
    public static KeywordMeta mapKeywordMeta(Keyword keyword) throws ParseException {
        KeywordMeta keywordMeta;
        if (keyword != null) {
            TCMURI keywordURI = new TCMURI(keyword.getKeywordURI());

            keywordMeta = new KeywordMeta();
            keywordMeta.setItemId(keywordURI.getItemId());
            keywordMeta.setPublicationId(keywordURI.getPublicationId());
            keywordMeta.setItemType(keywordURI.getItemType());
            keywordMeta.setTitle(keyword.getKeywordName());
            keywordMeta.setKeywordName(keyword.getKeywordName());

            if (keyword.getKeywordMeta() != null) {
                keywordMeta.setCustomMeta(keyword.getKeywordMeta());
            }
        } else {
            return null;
        }

        return keywordMeta;
    }

    /**
     * Parses both URIs up front, so a bad keyword or taxonomy URI throws ParseException before any
     * object is built. The name and description go to directory and title for a structure group,
     * and to name and description for a storage keyword. The shared taxonomy fields are set on
     * whichever type was chosen.
     */
    public static TaxonomyItem mapKeyword(Keyword keyword) throws ParseException {
        if (keyword != null) {
            TCMURI keywordURI = new TCMURI(keyword.getKeywordURI());
            TCMURI taxonomyURI = new TCMURI(keyword.getTaxonomyURI());

            TaxonomyItem result;

            // item type 4 is stored as a structure group
            if (keywordURI.getItemType() == 4) {
                StructureGroup structureGroup = new StructureGroup();

                structureGroup.setDirectory(keyword.getKeywordName());
                structureGroup.setTitle(keyword.getKeywordDescription());

                result = structureGroup;
            } else {
                com.telmerex.storage.Keyword kwd = new com.telmerex.storage.Keyword();

                kwd.setName(keyword.getKeywordName());
                kwd.setDescription(keyword.getKeywordDescription());
                kwd.setUsedForIdentification(keyword.isUsedForIdentification());

                result = kwd;
            }

            result.setId(keywordURI.getItemId());
            result.setPublicationId(keywordURI.getPublicationId());
            result.setItemType(keywordURI.getItemType());

            // Only the item id of the taxonomy URI is stored; its publication is assumed to be the
            // keyword's.
            result.setTaxonomyId(taxonomyURI.getItemId());

            result.setLeft(keyword.getKeywordLeft());
            result.setRight(keyword.getKeywordRight());

            // Depth is the number of parent links up to a keyword with no parent: a keyword whose
            // parent has a root parent gets depth 2, and a root keyword gets 0. The chain must
            // have no cycles or this loop never ends.
            int keywordDepth = 0;
            Keyword currentKeyword = keyword;
            while (currentKeyword.getParentKeyword() != null) {
                keywordDepth++;
                currentKeyword = currentKeyword.getParentKeyword();
            }

            result.setDepth(keywordDepth);

            result.setKey(keyword.getKeywordKey());

            if (keyword.getParentKeyword() != null) {
                // Only the parent's URI string is stored, not the parent object.
                result.setParent(keyword.getParentKeyword().getKeywordURI());
            }
            result.setHasChildren(keyword.hasKeywordChildren());
            result.setAbstract(keyword.isKeywordAbstract());
            result.setNavigable(keyword.isKeywordNavigable());

            return result;
        } else {
            return null;
        }
    }


    /**
     * Reverse of the keyword-to-taxonomy mapping. It rebuilds the keyword and taxonomy URIs as
     * version 0 TCM URIs, with taxonomy item type 512. The parent is rebuilt as a bare Keyword
     * from the stored parent URI alone, so parent depth and other fields are not restored. Any
     * item that is not a storage Keyword is cast to StructureGroup, so other TaxonomyItem subtypes
     * are not accepted here.
     */
    public static Keyword mapKeyword(TaxonomyItem taxonomyItem) {
        if (taxonomyItem != null) {
            TCMURI keywordURI = new TCMURI(taxonomyItem.getPublicationId(), taxonomyItem.getId(), taxonomyItem.getItemType(), 0);
            TCMURI taxonomyURI = new TCMURI(taxonomyItem.getPublicationId(), taxonomyItem.getTaxonomyId(), 512, 0);

            Keyword parentKeyword = null;

            if (StringUtils.isNotEmpty(taxonomyItem.getParent())) {
                parentKeyword = new Keyword(taxonomyURI.toString(), taxonomyItem.getParent());
            }

            String name;
            String description;
            boolean isUsedForIdentification = false;

            if (taxonomyItem instanceof com.telmerex.storage.Keyword) {
                name = ((com.telmerex.storage.Keyword) taxonomyItem).getName();
                description = ((com.telmerex.storage.Keyword) taxonomyItem).getDescription();
                isUsedForIdentification = ((com.telmerex.storage.Keyword) taxonomyItem).isUsedForIdentification();
            } else {
                name = ((StructureGroup) taxonomyItem).getDirectory();
                description = ((StructureGroup) taxonomyItem).getTitle();
            }

            Keyword keyword = new Keyword(taxonomyURI.toString(), keywordURI.toString(), name, parentKeyword);

            keyword.setKeywordDescription(description);

            if (StringUtils.isNotEmpty(taxonomyItem.getKey())) {
                keyword.setKeywordKey(taxonomyItem.getKey());
            }

            keyword.setKeywordAbstract(taxonomyItem.isAbstract());
            keyword.setKeywordNavigable(taxonomyItem.isNavigable());
            keyword.setUsedForIdentification(isUsedForIdentification);
            keyword.setHasKeywordChildren(taxonomyItem.isHasChildren());
            keyword.setKeywordLeft(taxonomyItem.getLeft());
            keyword.setKeywordRight(taxonomyItem.getRight());
            keyword.setKeywordDepth(taxonomyItem.getDepth());

            // The related item count of the taxonomy item becomes the keyword's referenced content
            // count.
            keyword.setReferencedContentCount(taxonomyItem.getRelatedItems());

            // Each relation's target id becomes a keyword URI in the same publication with item
            // type 1024. Null relations are skipped, but the relation collection itself is
            // iterated without a null check.
            for (KeywordRelation keywordRelation : taxonomyItem.getKeywordRelations()) {
                if (keywordRelation != null) {
                    TCMURI relatedKeywordURI = new TCMURI(taxonomyItem.getPublicationId(), keywordRelation.getKeywordRelationPK().getKeywordToId(), 1024, 0);

                    keyword.addRelatedKeywordURI(relatedKeywordURI.toString());
                }
            }

            return keyword;
        } else {
            return null;
        }
    }


    /**
     * Turns stored bytes into text with the given encoding, then picks the presentation class from
     * the type. XML is the only variant built without a file location. REL uses the plain
     * implementation with its extra flag set to true. A null presentation or null type gives null
     * before any decoding happens.
     */
    public static ComponentPresentation mapComponentPresentation(String encoding, com.telmerex.storage.ComponentPresentation newCP, ComponentPresentationTypeEnum type, String fileLocation) {
        if (newCP == null) {
            log.debug("Could not map com.telmerex.storage.ComponentPresentation to com.telmerex.dcp.ComponentPresentation data, no data provided for mapping");
            return null;
        }
        if (type == null) {
            log.debug("Could not map new ComponentPresentation to old ComponentPresentation data, no data type provided for mapping");
            return null;
        }
        String encodedContent = getEncodedContent(encoding, newCP.getContent());

        switch (type) {
            case JSP:
                return new JSPComponentPresentationImpl(newCP.getPublicationId(), newCP.getComponentId(), newCP.getTemplateId(), encodedContent, fileLocation);
            case ASP:
                return new ASPComponentPresentationImpl(newCP.getPublicationId(), newCP.getComponentId(), newCP.getTemplateId(), encodedContent, fileLocation);
            case TXT:
                return new ComponentPresentationImpl(newCP.getPublicationId(), newCP.getComponentId(), newCP.getTemplateId(), encodedContent, fileLocation);
            case XML:
                return new XMLComponentPresentationImpl(newCP.getPublicationId(), newCP.getComponentId(), newCP.getTemplateId(), encodedContent);
            case ASCX:
                return new ASCXComponentPresentationImpl(newCP.getPublicationId(), newCP.getComponentId(), newCP.getTemplateId(), encodedContent, fileLocation);
            case REL:
                return new ComponentPresentationImpl(newCP.getPublicationId(), newCP.getComponentId(), newCP.getTemplateId(), encodedContent, fileLocation, true);
            default:
                return new ComponentPresentationImpl(newCP.getPublicationId(), newCP.getComponentId(), newCP.getTemplateId(), encodedContent, fileLocation);
        }
    }

    /**
     * Decodes with the named charset, or with the platform default when the encoding is null or
     * empty or is not supported (a warning is logged in that case). Leading and trailing
     * whitespace is always trimmed, so the text may not match the stored bytes exactly.
     */
    private static String getEncodedContent(String encoding, byte[] content) {
        if (StringUtils.isNotEmpty(encoding)) {
            try {
                return new String(content, encoding).trim();
            } catch (UnsupportedEncodingException e) {
                log.warn("Unsupported encoding specified for Content: {}", encoding);
            }
        }
        return new String(content).trim();
    }

    /**
     * Converts the presentation content back to bytes with getBytes() and carries over only the
     * publication, component and component template ids.
     */
    public static com.telmerex.storage.ComponentPresentation mapComponentPresentation(ComponentPresentation oldCP) {
        if (oldCP == null) {
            log.debug("Could not map com.telmerex.dcp.ComponentPresentation to com.telmerex.storage.ComponentPresentation data, no data provided for mapping");
            return null;
        }
        return new com.telmerex.storage.ComponentPresentation(oldCP.getPublicationId(), oldCP.getComponentId(), oldCP.getComponentTemplateId(), oldCP.getContent().getBytes());
    }

    /**
     * Needs both the presentation metadata and its template metadata: the priority and output
     * format come from the template, while the ids and encoding come from the presentation.
     */
    public static ComponentPresentationMeta mapComponentPresentationMeta(com.telmerex.storage.ComponentPresentationMeta cpMeta) {
        if (cpMeta == null || cpMeta.getTemplateMeta() == null) {
            log.debug("Could not map componentpresentation metadata and template metadata, instances where invalid");
            return null;
        }

        TemplateMeta templateMeta = cpMeta.getTemplateMeta();
        return new com.telmerex.broker.componentpresentations.meta.ComponentPresentationMetaImpl(cpMeta.getPublicationId(), cpMeta.getComponentId(), cpMeta.getTemplateId(), templateMeta.getPriority(), templateMeta.getOutputFormat(), cpMeta.getEncoding());
    }

    /**
     * Sets the content type as the output format twice, once on the presentation metadata and once
     * on the template metadata built by mapComponentPresentationTemplate, so both readers of the
     * format see the same value.
     */
    public static com.telmerex.storage.ComponentPresentationMeta mapComponentPresentationMeta(ComponentPresentationMeta cpMeta) {
        if (cpMeta != null) {
            com.telmerex.storage.ComponentPresentationMeta presMeta = new com.telmerex.storage.ComponentPresentationMeta();
            presMeta.setComponentId(cpMeta.getComponentId());
            presMeta.setTemplateId(cpMeta.getTemplateId());
            presMeta.setPublicationId(cpMeta.getPublicationId());
            presMeta.setOutputFormat(cpMeta.getContentType());
            presMeta.setTemplateMeta(MapperFactory.mapComponentPresentationTemplate(cpMeta));
            presMeta.setEncoding(cpMeta.getEncoding());
            return presMeta;
        } else {
            log.debug("Could not map new componentpresentation metadata, null parameter.");
            return null;
        }
    }

    /**
     * Builds a small template record from the presentation's template id. Its title is made from
     * that id, e.g. template id 77 gives "template77", and its item type is fixed at 32.
     */
    public static TemplateMeta mapComponentPresentationTemplate(ComponentPresentationMeta cpMeta) {
        if (cpMeta != null) {
            TemplateMeta templateMeta = new TemplateMeta();
            templateMeta.setItemId(cpMeta.getTemplateId());
            templateMeta.setPublicationId(cpMeta.getPublicationId());
            templateMeta.setOutputFormat(cpMeta.getContentType());
            templateMeta.setPriority(cpMeta.getTemplatePriority());
            templateMeta.setItemType(32);
            templateMeta.setTitle("template" + cpMeta.getTemplateId());
            return templateMeta;
        } else {
            log.debug("Could not map new TemplateMeta, null componentPresentationMeta parameter.");
            return null;
        }
    }

    /**
     * Builds the variant's URI from its publication, a fixed constant, the binary's item id and
     * the variant id. Custom metadata comes from the multimedia metadata when there is any, and
     * otherwise from mapCustomMeta(null), which gives an empty CustomMeta. A variant without
     * binary metadata is treated the same as a null variant.
     */
    public static BinaryMeta mapBinaryMeta(BinaryVariant binaryVariant) {
        if (binaryVariant != null && binaryVariant.getBinaryMeta() != null) {
            com.telmerex.storage.BinaryMeta binaryMeta = binaryVariant.getBinaryMeta();
            TCDURI binaryVariantURI = new TCDURI(binaryMeta.getPublicationId(), 481036337168L, binaryMeta.getItemId(), binaryVariant.getBinaryVariantId().getVariantId());
            if (binaryMeta.getMultimediaMeta() != null) {
                return new BinaryMetaImpl(binaryVariantURI, binaryVariant.getStructureGroupId(), binaryVariant.getBinaryType(), binaryVariant.getPath(), binaryVariant.getDescription(), binaryVariant.isComponent(), binaryVariant.getUrl(), mapCustomMeta(binaryMeta.getMultimediaMeta().getCustomMetaValues()));
            } else {
                return new BinaryMetaImpl(binaryVariantURI, binaryVariant.getStructureGroupId(), binaryVariant.getBinaryType(), binaryVariant.getPath(), binaryVariant.getDescription(), binaryVariant.isComponent(), binaryVariant.getUrl(), mapCustomMeta(null));
            }
        } else {
            log.debug("Could not map binary metadata and binaryvariant metadata, instances where null");
            return null;
        }
    }

    /**
     * Skips variants that cannot be mapped, but unlike the LinkInfo list mappers it returns null,
     * not an empty list, when the collection itself is null.
     */
    public static Collection<BinaryMeta> mapBinaryMetas(Collection<BinaryVariant> binaryVariants) {
        if (binaryVariants != null) {
            List<BinaryMeta> oldBinaryMetas = new ArrayList<>();
            for (BinaryVariant binaryVariant : binaryVariants) {
                BinaryMeta oldBinaryMeta = mapBinaryMeta(binaryVariant);
                if (oldBinaryMeta != null) {
                    oldBinaryMetas.add(oldBinaryMeta);
                }
            }
            return oldBinaryMetas;
        } else {
            log.debug("Could not map binaryVariants, collection was null");
            return null;
        }
    }

    /**
     * Copies only type, id and publication. The id is narrowed with an int cast, so values outside
     * the int range do not survive.
     */
    public static com.telmerex.storage.BinaryMeta mapBinaryMeta(BinaryMeta binaryMeta) {
        if (binaryMeta != null) {
            com.telmerex.storage.BinaryMeta mappedMeta = new com.telmerex.storage.BinaryMeta();
            mappedMeta.setBinaryType(binaryMeta.getType());
            mappedMeta.setItemId((int) binaryMeta.getId());
            mappedMeta.setPublicationId(binaryMeta.getPublicationId());
            return mappedMeta;
        } else {
            log.debug("Could not map binary metadata, parameter instance was null");
            return null;
        }
    }

    /**
     * Fills in placeholder component metadata for a multimedia binary that has no component
     * metadata of its own: the trustee is "unknown", the schema id is 0, and the title is a TCD
     * URI string made from the publication, a fixed constant and the item id.
     */
    public static ComponentMeta mapDefaultMultimediaComponentMeta(com.telmerex.storage.BinaryMeta binaryMeta) {
        if (binaryMeta != null) {
            ComponentMeta mappedCMeta = new ComponentMeta();
            mappedCMeta.setMultimedia(true);
            mappedCMeta.setPublicationId(binaryMeta.getPublicationId());
            mappedCMeta.setItemId(binaryMeta.getItemId());
            mappedCMeta.setTitle(new TCDURI(binaryMeta.getPublicationId(), 206158430224L, binaryMeta.getItemId()).toString());
            mappedCMeta.setTrustee("unknown");
            mappedCMeta.setSchemaId(0);
            return mappedCMeta;
        } else {
            log.debug("Could not map default component metadata, parameter binaryMeta was null");
            return null;
        }

    }

    /**
     * Copies each field across, with renames: author becomes trustee, initial and last publication
     * dates become publish dates, and categories become related keywords. Custom metadata is set
     * only when present.
     */
    public static ComponentMeta mapComponentMeta(com.telmerex.meta.ComponentMeta componentMeta) {
        if (componentMeta != null) {
            ComponentMeta mappedCMeta = new ComponentMeta();
            mappedCMeta.setItemId(componentMeta.getId());
            mappedCMeta.setMultimedia(componentMeta.isMultimedia());
            mappedCMeta.setPublicationId(componentMeta.getPublicationId());
            mappedCMeta.setSchemaId(componentMeta.getSchemaId());
            mappedCMeta.setCreationDate(componentMeta.getCreationDate());
            if (componentMeta.getCustomMeta() != null) {
                mappedCMeta.setCustomMeta(componentMeta.getCustomMeta());
            }
            mappedCMeta.setInitialPublishDate(componentMeta.getInitialPublicationDate());
            mappedCMeta.setTrustee(componentMeta.getAuthor());
            mappedCMeta.setTitle(componentMeta.getTitle());
            mappedCMeta.setMinorVersion(componentMeta.getMinorVersion());
            mappedCMeta.setMajorVersion(componentMeta.getMajorVersion());
            mappedCMeta.setModificationDate(componentMeta.getModificationDate());
            mappedCMeta.setLastPublishDate(componentMeta.getLastPublicationDate());
            mappedCMeta.setOwningPublication(componentMeta.getOwningPublicationId());
            mappedCMeta.setRelatedKeywords(componentMeta.getCategories());
            return mappedCMeta;
        } else {
            log.debug("Could not map default component metadata, parameter binaryMeta was null");
            return null;
        }

    }


    /**
     * Builds the composite key from binary id, publication and variant id; the binary id is
     * narrowed with an int cast. The nested storage BinaryMeta is produced by mapBinaryMeta, so
     * both records agree on type, id and publication.
     */
    public static BinaryVariant mapBinaryVariant(BinaryMeta binaryMeta) {
        if (binaryMeta != null) {
            BinaryVariant binaryVariant = new BinaryVariant();
            BinaryVariantPK binaryVariantPK = new BinaryVariantPK();
            binaryVariantPK.setBinaryId((int) binaryMeta.getId());
            binaryVariantPK.setPublicationId(binaryMeta.getPublicationId());
            binaryVariantPK.setVariantId(binaryMeta.getVariantId());
            binaryVariant.setBinaryVariantId(binaryVariantPK);
            binaryVariant.setComponent(binaryMeta.isComponent());
            binaryVariant.setDescription(binaryMeta.getDescription());
            binaryVariant.setPath(binaryMeta.getPath());
            binaryVariant.setStructureGroupId(binaryMeta.getStructureGroupId());
            binaryVariant.setUrl(binaryMeta.getURLPath());
            binaryVariant.setBinaryMeta(mapBinaryMeta(binaryMeta));
            binaryVariant.setBinaryType(binaryMeta.getType());
            return binaryVariant;
        } else {
            log.debug("Could not map binary variant, parameter instance was null");
            return null;
        }
    }

    /**
     * The broker Reference has no publication, so the caller passes pubId. The reverse mapper
     * below drops it again.
     */
    public static ReferenceEntry mapReferenceInstance(int pubId, Reference reference) {
        if (reference != null) {
            ReferenceEntry refEntry = new ReferenceEntry();
            refEntry.setPublicationId(pubId);
            refEntry.setReferencedURI(reference.getReferencedURI());
            refEntry.setReferencingURI(reference.getReferencingURI());
            return refEntry;
        } else {
            log.debug("Could not map reference, parameter instance was null");
            return null;
        }
    }

    public static Reference mapReferenceInstance(ReferenceEntry reference) {
        if (reference != null) {
            return new Reference(reference.getReferencedURI(), reference.getReferencingURI());
        } else {
            log.debug("Could not map reference, parameter instance was null");
            return null;
        }
    }

    /**
     * Splits two URIs into the source and destination columns of a DynamicLink. Both must be
     * non-null, or no link is built.
     */
    public static DynamicLink mapFromAndToTCMURIS(TCMURI fromURI, TCMURI toURI) {
        if (fromURI != null && toURI != null) {
            DynamicLink resultLink = new DynamicLink();
            resultLink.setSourcePublicationId(fromURI.getPublicationId());
            resultLink.setSourceItemId(fromURI.getItemId());
            resultLink.setSourceItemType(fromURI.getItemType());
            resultLink.setDestinationPublicationId(toURI.getPublicationId());
            resultLink.setDestinationItemId(toURI.getItemId());
            resultLink.setDestinationItemType(toURI.getItemType());
            return resultLink;
        } else {
            log.debug("Could not map DynamicLink, one of the from/to uri were null");
            return null;
        }
    }

    /**
     * Rebuilds the destination as a version 0 URI, because DynamicLink stores no version.
     */
    public static TCMURI mapDestinationTCMURI(DynamicLink dynamicLink) {
        if (dynamicLink != null) {
            return new TCMURI(dynamicLink.getDestinationPublicationId(),
                    dynamicLink.getDestinationItemId(),
                    dynamicLink.getDestinationItemType(), 0);
        } else {
            log.debug("Could not map destination uri, dynamicLink was null");
            return null;
        }
    }

    /**
     * Does the same for the source side, again with version 0.
     */
    public static TCMURI mapSourceTCMURI(DynamicLink dynamicLink) {
        if (dynamicLink != null) {
            return new TCMURI(dynamicLink.getSourcePublicationId(),
                    dynamicLink.getSourceItemId(),
                    dynamicLink.getSourceItemType(), 0);
        } else {
            log.debug("Could not map source uri, dynamicLink was null");
            return null;
        }
    }

    /**
     * Reads the whole text through getString. If that throws IOException, the error is logged and
     * null is returned, so callers cannot tell this from a null input.
     */
    public static PageContent mapPageContentReference(CharacterData cData) {
        if (cData != null) {
            try {
                PageContent pageContent = new PageContent();
                pageContent.setPublicationId(cData.getPublicationId());
                pageContent.setPageId(cData.getId());
                pageContent.setContent(cData.getString());
                pageContent.setCharSet(cData.getCharsetName());
                return pageContent;
            } catch (IOException e) {
                log.error("CharacterData string could not be retrieved.", e);
                return null;
            }
        } else {
            log.debug("Could not map pageContent, cData was null");
            return null;
        }
    }

    /**
     * The page id becomes the CharacterData id, and the stored charset name travels with the text.
     */
    public static CharacterData mapPageContentReference(PageContent pageContent) {
        if (pageContent != null) {
            return new CharacterDataString(pageContent.getPublicationId(), pageContent.getPageId(), pageContent.getContent(), pageContent.getCharSet());
        } else {
            log.debug("Could not map to characterData, pageContent was null");
            return null;
        }
    }

    /**
     * Copies page, timeframe, user and visit value one to one.
     */
    public static PageVisit mapPageVisit(TrackedPage trackedPage) {
        if (trackedPage != null) {
            PageVisit result = new PageVisit();
            result.setPageId(trackedPage.getPageId());
            result.setTimeFrameId(trackedPage.getTimeframeId());
            result.setUserId(trackedPage.getUserId());
            result.setVisitValue(trackedPage.getVisitValue());
            return result;
        } else {
            log.debug("Could not map to pageVisit, trackedPage was null");
            return null;
        }
    }

    /**
     * The visit value is narrowed with an int cast when passed to TrackedPageImpl. Arguments go in
     * that constructor's order: timeframe, user, page, value.
     */
    public static TrackedPage mapPageVisit(PageVisit pageVisit) {
        if (pageVisit != null) {
            return new TrackedPageImpl(pageVisit.getTimeFrameId(),
                    pageVisit.getUserId(),
                    pageVisit.getPageId(),
                    (int) pageVisit.getVisitValue());
        } else {
            log.debug("Could not map to trackedPage, pageVisit was null");
            return null;
        }
    }

    /**
     * Always returns a Vector, which is empty for null input; null entries are dropped.
     */
    public static Vector<TrackedPage> mapPageVisit(Vector<PageVisit> pageVisits) {
        Vector<TrackedPage> trackedPages = new Vector<>();
        if (pageVisits != null) {
            for (PageVisit pVisit : pageVisits) {
                TrackedPage tp = mapPageVisit(pVisit);
                if (tp != null) {
                    trackedPages.add(tp);
                }
            }
        }
        return trackedPages;
    }

    /**
     * Unlike most mappers here, it never returns null: a null publication gives an empty
     * PublicationMetaImpl.
     */
    public static PublicationMeta mapPublication(Publication publication) {
        PublicationMeta publicationMeta = new PublicationMetaImpl();
        if (publication != null) {
            publicationMeta.setId(publication.getId());
            publicationMeta.setTitle(publication.getTitle());
            publicationMeta.setKey(publication.getKey());
            publicationMeta.setPublicationPath(publication.getPublicationPath());
            publicationMeta.setPublicationUrl(publication.getPublicationUrl());
            publicationMeta.setMultimediaPath(publication.getMultimediaPath());
            publicationMeta.setMultimediaUrl(publication.getMultimediaUrl());
        }
        return publicationMeta;
    }

    /**
     * The list must not be null and must not hold null elements, because both are dereferenced
     * directly. Each element gets the same seven fields that mapPublication copies, and input
     * order is kept in the array.
     */
    public static PublicationMeta[] mapPublications(List<Publication> publications) {
        List<PublicationMeta> publicationMetaList = new ArrayList<>(publications.size());

        for (Publication publication : publications) {
            PublicationMeta publicationMeta = new PublicationMetaImpl();
            publicationMeta.setId(publication.getId());
            publicationMeta.setTitle(publication.getTitle());
            publicationMeta.setKey(publication.getKey());
            publicationMeta.setPublicationPath(publication.getPublicationPath());
            publicationMeta.setPublicationUrl(publication.getPublicationUrl());
            publicationMeta.setMultimediaPath(publication.getMultimediaPath());
            publicationMeta.setMultimediaUrl(publication.getMultimediaUrl());

            publicationMetaList.add(publicationMeta);
        }

        return publicationMetaList.toArray(new PublicationMeta[publicationMetaList.size()]);
    }

    // Timeframe handling
    public static TimeFrame mapTimeframe(Timeframe timeFrame) {
        if (timeFrame != null) {
            TimeFrame result = new TimeFrame();
            result.setPresentationId(timeFrame.getPresentationId());
            result.setTimeFrameId(timeFrame.getId());
            result.setPeriodMultiplier(timeFrame.getMultiplier());
            result.setPeriodType(timeFrame.getType());
            result.setStartDate(timeFrame.getStartTime());
            result.setStopDate(timeFrame.getEndTime());
            return result;
        } else {
            log.debug("Could not map to new timeFrame, old timeFrame parameter was null");
            return null;
        }
    }

    /**
     * Reverses mapTimeframe with the same field renames in the other direction.
     */
    public static Timeframe mapTimeframe(TimeFrame timeFrame) {
        if (timeFrame != null) {
            Timeframe result = new TimeframeImpl();
            result.setId(timeFrame.getTimeFrameId());
            result.setEndTime(timeFrame.getStopDate());
            result.setMultiplier(timeFrame.getPeriodMultiplier());
            result.setPresentationId(timeFrame.getPresentationId());
            result.setStartTime(timeFrame.getStartDate());
            result.setType(timeFrame.getPeriodType());
            return result;
        } else {
            log.debug("Could not map to old timeFrame, new timeFrame parameter was null");
            return null;
        }
    }

    // Schema handling
    public static Schema mapSchema(com.telmerex.broker.schemas.Schema oldSchema) {
        if (oldSchema != null) {
            Schema schema = new Schema();
            schema.setSchemaContent(oldSchema.getContent());
            schema.setPublicationId(oldSchema.getPublicationId());
            schema.setSchemaId(oldSchema.getSchemaId());
            return schema;
        } else {
            return null;
        }
    }

    public static com.telmerex.broker.schemas.Schema mapSchema(Schema newSchema) {
        if (newSchema != null) {
            // SchemaImpl is built with a null constructor argument and then filled in through
            // setters.
            SchemaImpl oldSchema = new SchemaImpl(null);
            oldSchema.setContent(newSchema.getSchemaContent());
            oldSchema.setPublicationId(newSchema.getPublicationId());
            oldSchema.setSchemaId(newSchema.getSchemaId());
            return oldSchema;
        } else {
            return null;
        }
    }

    /**
     * The broker XSLT's last-modified time is a number and is wrapped in a Date here; the
     * component template id becomes the XSLT id.
     */
    public static XSLTContent mapXSLT(XSLT oldXSLT) {
        if (oldXSLT != null) {
            XSLTContent xslt = new XSLTContent();
            xslt.setPublicationId(oldXSLT.getPublicationId());
            xslt.setXsltId(oldXSLT.getComponentTemplateId());
            xslt.setContent(oldXSLT.getContent());
            xslt.setLastModified(new Date(oldXSLT.getLastModified()));
            return xslt;
        } else {
            log.debug("Could not map to new XSLTContent, old XSLT parameter was null");
            return null;
        }
    }

    /**
     * Turns the Date back into a number with getTime(), so the last-modified date must not be
     * null.
     */
    public static XSLT mapXSLTContent(XSLTContent newXSLTContent) {
        if (newXSLTContent != null) {
            XSLT oldXSLT = new XSLTImpl(newXSLTContent.getContent(), newXSLTContent.getXsltId(), newXSLTContent.getPublicationId(), newXSLTContent.getLastModified().getTime());
            return oldXSLT;
        } else {
            log.debug("Could not map to old XSLTContent, new XSLT parameter was null");
            return null;
        }
    }

    /**
     * Passes publication, binary id, content and variant id in the order the BinaryDataBuffer
     * constructor takes them.
     */
    public static BinaryData mapBinaryContent(BinaryContent newBinaryContent) {
        if (newBinaryContent != null) {
            BinaryDataBuffer oldBinary = new BinaryDataBuffer(newBinaryContent.getPublicationId(),
                    newBinaryContent.getBinaryId(),
                    newBinaryContent.getContent(),
                    newBinaryContent.getVariantId());
            return oldBinary;
        } else {
            log.debug("Could not map to old binary data, new binary content parameter was null");
            return null;
        }
    }

    /**
     * Reads the bytes through getBytes. If that throws IOException, it returns null after a debug
     * log entry, the same result as a null input.
     */
    public static BinaryContent mapBinaryData(BinaryData oldBinaryData) {
        if (oldBinaryData != null) {
            try {
                BinaryContent newBinaryContent = new BinaryContent(oldBinaryData.getPublicationId(),
                        oldBinaryData.getId(),
                        oldBinaryData.getVariantId(),
                        oldBinaryData.getBytes());
                return newBinaryContent;
            } catch (IOException e) {
                log.debug("Could not map to new BinaryContent, old BinaryData throws exception in getBytes() method");
                return null;
            }
        } else {
            log.debug("Could not map to new BinaryContent, old BinaryData parameter was null");
            return null;
        }
    }

    /**
     * Skips entries that map to null, and returns null, not an empty list, when the collection
     * itself is null.
     */
    public static Collection<BinaryData> mapBinaryContents(Collection<BinaryContent> newBinaryContents) {
        if (newBinaryContents != null) {
            List<BinaryData> oldBinaryDatas = new ArrayList<>();

            for (BinaryContent binaryContent : newBinaryContents) {
                BinaryData oldBinaryData = mapBinaryContent(binaryContent);
                if (oldBinaryData != null) {
                    oldBinaryDatas.add(oldBinaryData);
                }
            }
            return oldBinaryDatas;
        } else {
            log.debug("Could not map to old binary datas, new binary contents parameter was null");
            return null;
        }
    }
}
