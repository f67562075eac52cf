package com.telmerex.storage.mapper;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.references.Reference;
import com.telmerex.broker.xslt.XSLT;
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
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.StructureGroup;
import com.telmerex.storage.TaxonomyItem;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.TimeFrame;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.WrappableDAO;
import com.telmerex.storage.mapper.componentpresentations.ASCXComponentPresentationImpl;
import com.telmerex.storage.mapper.componentpresentations.ASPComponentPresentationImpl;
import com.telmerex.storage.mapper.componentpresentations.ComponentPresentationImpl;
import com.telmerex.storage.mapper.componentpresentations.JSPComponentPresentationImpl;
import com.telmerex.storage.mapper.componentpresentations.XMLComponentPresentationImpl;
import com.telmerex.storage.namespace.NamespaceLoader;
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

/**
 * Mapper utility class between the storage data objects and the reference data objects
 */
public class MapperFactory {
    private static final Logger LOG = LoggerFactory.getLogger(MapperFactory.class);

    /**
     * Holds only static mapping methods, so no instances are created.
     */
    private MapperFactory() {
    }

    /**
     * Returns the base wrapped DAO
     *
     * @param dao The DAO that may or may not be wrapped
     * @return The most inner (base) wrapped DAO.
     */
    public static BaseDAO getWrappedDAO(BaseDAO dao) {
        // A null subtype means the search never stops early, so the result is always the innermost
        // DAO of the chain.
        return getWrappedDAO(null, dao);
    }

    /**
     * Returns the requested DAO
     *
     * @param desiredSubType The requested subtype of the DAO
     * @param dao            The DAO that may or may not be wrapped
     * @return The requested wrapped DAO or, if not present, the most inner (base) wrapped DAO.
     */
    public static BaseDAO getWrappedDAO(Class<? extends BaseDAO> desiredSubType, BaseDAO dao) {
        // Walks the wrapper chain from the outside in. The loop only runs while the current DAO is
        // a WrappableDAO, so a DAO that is not wrapped is returned unchanged even when it is not
        // of the requested subtype. A null dao comes straight back as null.
        BaseDAO item = dao;
        while (item instanceof WrappableDAO) {
            // The outermost layer matching the requested subtype wins, so a layer of the same type
            // further in is never reached. With a null subtype nothing matches, and the walk
            // always runs to the innermost DAO that is not a WrappableDAO.
            if (desiredSubType != null && desiredSubType.isInstance(item)) {
                break;
            }
            // If a wrapper hands back null here, the loop ends because null is not an instance of
            // anything, and null is returned.
            item = ((WrappableDAO) item).getWrapped();
        }
        return item;
    }

    /**
     * Returns the {@link ComponentPresentationTypeEnum} based on the start of the template type
     *
     * @param type The template type
     * @return The type of {@link ComponentPresentation}, {@link ComponentPresentationTypeEnum#TXT} if not recognized
     */
    public static ComponentPresentationTypeEnum getComponentPresentationType(String type) {
        if (type != null) {
            // Matching is by prefix and case-sensitive, so "JSPX" maps to JSP while "jsp" falls
            // through to TXT. "ASCX" does not start with "ASP", so the order of those two checks
            // does not change the result.
            if (type.startsWith("JSP")) {
                return ComponentPresentationTypeEnum.JSP;
            }
            if (type.startsWith("ASP")) {
                return ComponentPresentationTypeEnum.ASP;
            }
            if (type.startsWith("ASCX")) {
                return ComponentPresentationTypeEnum.ASCX;
            }
            if (type.startsWith("XML")) {
                return ComponentPresentationTypeEnum.XML;
            }
            if (type.startsWith("REL")) {
                return ComponentPresentationTypeEnum.REL;
            }
        }
        // Null and unrecognized template types both end up here as TXT.
        return ComponentPresentationTypeEnum.TXT;
    }

    /**
     * Maps the metadata to the reference metadata, including, depending on the metadata type it maps to the appropriate base implementation
     * {@link PageMetaImpl}, {@link TemplateMetaImpl}, {@link ComponentMetaImpl} and {@link KeywordMetaImpl}.
     *
     * @param itemMeta The metadata to be mapped
     * @return The reference item
     */
    public static Item mapItemMetaInstance(ItemMeta itemMeta) {
        if (itemMeta != null) {
            ItemImpl item = null;
            // Only these four metadata types are mapped; any other ItemMeta subtype gives null
            // even for non-null input. If one of these types extends another, the check listed
            // first decides which implementation is built. Categories are always mapped with lazy
            // keyword loading here.
            if (itemMeta instanceof ComponentMeta) {
                item = new ComponentMetaImpl((ComponentMeta) itemMeta);
                item.setCategories(mapCategories(itemMeta.getRelatedKeywords(), true));
            } else if (itemMeta instanceof PageMeta) {
                item = new PageMetaImpl((PageMeta) itemMeta);
                item.setCategories(mapCategories(itemMeta.getRelatedKeywords(), true));
            } else if (itemMeta instanceof TemplateMeta) {
                item = new TemplateMetaImpl((TemplateMeta) itemMeta);
                item.setCategories(mapCategories(itemMeta.getRelatedKeywords(), true));
            } else if (itemMeta instanceof KeywordMeta) {
                item = new KeywordMetaImpl((KeywordMeta) itemMeta);
                item.setCategories(mapCategories(itemMeta.getRelatedKeywords(), true));
            }
            return item;
        }
        return null;
    }

    /**
     * Maps the user customer characteristic metadata to the reference metadata
     *
     * @param cc The metadata to be mapped
     * @return The mapped reference metadata item
     */
    public static CustomerCharacteristic mapCustomerCharacteristicInstance(com.telmerex.storage.CustomerCharacteristic cc) {
        if (cc != null) {
            // The user goes through mapUserInstance, so a characteristic without a user is built
            // with a null user.
            return new CustomerCharacteristicImpl(mapUserInstance(cc.getUser()), cc.getName(), cc.getValue());
        }
        return null;
    }

    /**
     * Maps the {@link com.telmerex.storage.User} metadata to the reference metadata
     *
     * @param user The metadata to be mapped
     * @return The mapped reference metadata item
     */
    public static User mapUserInstance(com.telmerex.storage.User user) {
        if (user != null) {
            return new UserImpl(user.getPresentationId(), user.getUserId(), user.getUserLogin());
        }
        return null;
    }

    /**
     * Maps the reference metadata to the {@link com.telmerex.storage.User} metadata
     *
     * @param user The metadata to be mapped
     * @return The mapped storage user
     */
    public static com.telmerex.storage.User mapUserInstance(User user) {
        if (user != null) {
            com.telmerex.storage.User newUser = new com.telmerex.storage.User(user.getPresentationId(), user.getLogin());
            // Only positive ids are copied; zero or negative ids are left out, so the storage user
            // keeps the id its constructor gave it.
            if (user.getId() > 0) {
                newUser.setUserId(user.getId());
            }
            return newUser;
        }
        return null;
    }

    /**
     * Maps the tracking key metadata to the reference metadata
     *
     * @param tk The metadata we want to map
     * @return The reference metadata item
     */
    public static TrackingKey mapTrackingKeyInstance(com.telmerex.storage.TrackingKey tk) {
        if (tk != null) {
            // The user goes through mapUserInstance, so a tracking key without a user is built
            // with a null user.
            return new TrackingKeyImpl(mapUserInstance(tk.getUser()), tk.getName(), tk.getValue());
        }
        return null;
    }

    /**
     * Maps the {@link com.telmerex.storage.LinkInfo} metadata to the reference metadata
     *
     * @param linkInfo The metadata to be mapped
     * @return The reference metadata
     */
    public static LinkInfo mapLinkInfoInstance(com.telmerex.storage.LinkInfo linkInfo) {
        if (linkInfo != null) {
            return new LinkInfoImpl(linkInfo.getNamespaceId(), linkInfo.getPublicationId(), linkInfo.getPageId(), linkInfo.getComponentId(), linkInfo.getTemplateId(),
                    linkInfo.getTemplatePriority(), linkInfo.getComponentPosition(), linkInfo.getUrl());
        }
        return null;
    }

    /**
     * Maps the reference metadata to the {@link com.telmerex.storage.LinkInfo} metadata
     *
     * @param lInfo The metadata to be mapped
     * @return The storage metadata item
     */
    public static com.telmerex.storage.LinkInfo mapLinkInfoInstance(LinkInfo lInfo) {
        if (lInfo != null) {
            com.telmerex.storage.LinkInfo linkInfo = new com.telmerex.storage.LinkInfo();
            linkInfo.setNamespaceId(lInfo.getNamespaceId());
            linkInfo.setComponentId(lInfo.getComponentId());
            // The reference anchor is stored as the component position and the page URL as the
            // storage url.
            linkInfo.setComponentPosition(lInfo.getAnchor());
            linkInfo.setPageId(lInfo.getPageId());
            linkInfo.setPublicationId(lInfo.getPublicationId());
            linkInfo.setTemplateId(lInfo.getComponentTemplateId());
            linkInfo.setTemplatePriority(lInfo.getComponentTemplatePriority());
            linkInfo.setUrl(lInfo.getPageURL());
            return linkInfo;
        }
        return null;
    }

    /**
     * Maps a list of reference metadata to the {@link com.telmerex.storage.LinkInfo} metadata
     *
     * @param linkInfos The metadata to be mapped
     * @return The list of storage metadata item
     */
    public static List<com.telmerex.storage.LinkInfo> mapLinkInfoInstance(List<LinkInfo> linkInfos) {
        // A null list gives an empty list, and elements that map to null are dropped, so the
        // result can be shorter than the input.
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
     * Maps a list of storage metadata to the reference metadata
     *
     * @param linkInfos The metadata to be mapped
     * @return The list reference metadata item
     */
    public static List<LinkInfo> mapLinkInfoInstances(List<com.telmerex.storage.LinkInfo> linkInfos) {
        // A null list gives an empty list, and elements that map to null are dropped, so the
        // result can be shorter than the input.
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
     * Maps the list of custom metadata to the reference metadata.
     * Values with the same key name are aggregated under a single name in {@link NameValuePair} that provides multiple values
     *
     * @param metaValues Value to be mapped
     * @return The reference metadata of custom type
     */
    public static CustomMeta mapCustomMeta(List<CustomMetaValue> metaValues) {
        // Null and empty input both give an empty CustomMeta instead of null, so callers such as
        // mapBinaryMeta can pass null directly and still get an object back.
        if (metaValues == null || metaValues.isEmpty()) {
            LOG.debug("No data provided for mapping; mapping to empty custom meta");
            return new CustomMeta("custom-meta", new HashMap<String, NameValuePair>(), null);
        }
        // LinkedHashMap keeps the keys in the order they first appear in the list. Values under
        // one key are gathered in list order, and the metadata type is the one of the first value
        // seen for that key. For example (color, "red"), (size, "L"), (color, "blue") give two
        // pairs: color with red and blue, then size with L.
        Map<String, NameValuePair> nameValuePairs = new LinkedHashMap<>();
        for (CustomMetaValue metaValue : metaValues) {
            if (nameValuePairs.containsKey(metaValue.getKeyName())) {
                NameValuePair nameValuePair = nameValuePairs.get(metaValue.getKeyName());
                nameValuePair.addValue(metaValue.getValue());
            } else {
                NameValuePair nameValuePair = new NameValuePair(metaValue.getKeyName(), metaValue.getMetadataType(), metaValue.getValue());
                nameValuePairs.put(metaValue.getKeyName(), nameValuePair);
            }
        }
        if (!nameValuePairs.isEmpty()) {
            return new CustomMeta("custom-meta", nameValuePairs, null);
        }
        LOG.debug("Empty metaValues (empty data provided for mapping); mapping to empty custom meta");
        return new CustomMeta("custom-meta", new HashMap<String, NameValuePair>(), null);
    }

    /**
     * Maps a list of {@link RelatedKeyword} metadata to the reference metadata.
     *
     * @param relatedKeywords List of related keywods to be mapped
     * @return The array of reference {@link Category} all having name and list of {@link Keyword}.
     */
    public static Category[] mapCategories(List<RelatedKeyword> relatedKeywords) {
        return mapCategories(relatedKeywords, false);
    }

    /**
     * Maps a list of {@link RelatedKeyword} metadata to the reference metadata.
     *
     * @param relatedKeywords   List of related keywods to be mapped
     * @param lazyKeywordLoad   Whether we want to have {@link LazyKeywordImpl} returned or {@link Keyword}. The former only loads keyword's metadata
     *                          when needed, the latter keyword's metadata is always retrieved.
     * @return The array of reference {@link Category} all having name and list of {@link Keyword}.
     */
    public static Category[] mapCategories(List<RelatedKeyword> relatedKeywords, boolean lazyKeywordLoad) {
        // A TreeMap keeps the categories sorted by name, so the returned array is in String
        // natural order, which is case-sensitive, and not in input order. Keywords inside one
        // category keep the order in which they appear in the input list.
        Map<String, Category> mappedCategories = new TreeMap<>();
        if (relatedKeywords != null) {
            for (RelatedKeyword relatedKeyword : relatedKeywords) {
                // Null entries and entries whose tax facet type is 4 are skipped, and entries
                // without a category name are skipped just below. Nothing removes duplicates, so a
                // keyword related twice is added twice to its category.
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
                        // Both URIs are built from the numeric ids, not read from the entry:
                        // keywords with item type 1024, taxonomies with 512. For publication 5,
                        // keyword 42 and taxonomy 7 this gives "tcm:5-42-1024" and "tcm:5-7-512".
                        String keywordUri = "tcm:" + publicationId + "-" + keywordId + "-" + 1024;
                        String taxonomyUri = "tcm:" + publicationId + "-" + taxonomyId + "-" + 512;
                        Keyword keyword;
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
        // A null or empty input, or one where every entry is skipped, yields an empty array, never
        // null.
        return mappedCategories.values().toArray(new Category[mappedCategories.values().size()]);
    }

    /**
     * Maps the reference keyword to the storage keyword metadata, including its {@link Keyword#getKeywordMeta()} values
     *
     * @param keyword The metadata to be mapped
     * @return The storage keyword metadata
     */
    public static KeywordMeta mapKeywordMeta(Keyword keyword) throws ParseException, StorageException {
        if (keyword != null) {
            TCMURI keywordURI = new TCMURI(keyword.getKeywordURI());
            // The keyword URI is parsed first, so a malformed URI throws ParseException. The
            // namespace comes from NamespaceLoader, and the keyword name fills both the title and
            // the keyword name.
            KeywordMeta keywordMeta = new KeywordMeta();
            keywordMeta.setNamespaceId(NamespaceLoader.getInstance().getNamespaceId());
            keywordMeta.setItemId(keywordURI.getItemId());
            keywordMeta.setPublicationId(keywordURI.getPublicationId());
            keywordMeta.setItemType(keywordURI.getItemType());
            keywordMeta.setTitle(keyword.getKeywordName());
            keywordMeta.setKeywordName(keyword.getKeywordName());
            // Custom metadata is only set when present, so a keyword without it keeps the storage
            // object's default.
            if (keyword.getKeywordMeta() != null) {
                keywordMeta.setCustomMeta(keyword.getKeywordMeta());
            }
            return keywordMeta;
        }
        return null;
    }

    /**
     * Maps the reference keyword to a storage taxonomy item providing some common properties and details
     * specific to the item type: a structure group for item type 4, a keyword otherwise.
     *
     * @param keyword   The metadata to be mapped
     * @return The storage taxonomy item
     */
    public static TaxonomyItem mapKeyword(Keyword keyword) throws ParseException, StorageException {
        if (keyword != null) {
            // Both URIs are parsed before anything is built, so a malformed keyword or taxonomy
            // URI throws ParseException and no item is returned.
            TCMURI keywordURI = new TCMURI(keyword.getKeywordURI());
            TCMURI taxonomyURI = new TCMURI(keyword.getTaxonomyURI());
            TaxonomyItem item;
            // Item type 4 in the keyword URI selects a structure group, whose directory and title
            // take the keyword name and description. Every other item type becomes a storage
            // keyword.
            if (keywordURI.getItemType() == 4) {
                StructureGroup structureGroup = new StructureGroup();
                structureGroup.setDirectory(keyword.getKeywordName());
                structureGroup.setTitle(keyword.getKeywordDescription());
                item = structureGroup;
            } else {
                com.telmerex.storage.Keyword kwd = new com.telmerex.storage.Keyword();
                kwd.setName(keyword.getKeywordName());
                kwd.setDescription(keyword.getKeywordDescription());
                kwd.setUsedForIdentification(keyword.isUsedForIdentification());
                item = kwd;
            }

            // The namespace comes from the NamespaceLoader singleton, not from the keyword.
            item.setNamespaceId(NamespaceLoader.getInstance().getNamespaceId());
            item.setId(keywordURI.getItemId());
            item.setPublicationId(keywordURI.getPublicationId());
            item.setItemType(keywordURI.getItemType());
            item.setTaxonomyId(taxonomyURI.getItemId());

            item.setLeft(keyword.getKeywordLeft());
            item.setRight(keyword.getKeywordRight());
            // Depth is the number of parent links up to the root: a root keyword has depth 0, its
            // child 1, a grandchild 2.
            Keyword currentKeyword = keyword;
            int keywordDepth = 0;
            while (currentKeyword.getParentKeyword() != null) {
                keywordDepth++;
                currentKeyword = currentKeyword.getParentKeyword();
            }
            item.setDepth(keywordDepth);
            item.setKey(keyword.getKeywordKey());
            // The parent is stored as the parent's keyword URI string; a root keyword leaves it
            // unset.
            if (keyword.getParentKeyword() != null) {
                item.setParent(keyword.getParentKeyword().getKeywordURI());
            }
            item.setHasChildren(keyword.hasKeywordChildren());
            item.setAbstract(keyword.isKeywordAbstract());
            item.setNavigable(keyword.isKeywordNavigable());
            return item;
        }
        return null;
    }

    /**
     * Maps the storage metadata {@link TaxonomyItem} to the reference keyword metadata {@link Keyword} concerning {@link KeywordRelation}.
     *
     * @param taxonomyItem The metadata to be mapped
     * @return The reference metadata item
     */
    public static Keyword mapKeyword(TaxonomyItem taxonomyItem) {
        if (taxonomyItem != null) {
            // Rebuilt URIs use version 0. The taxonomy URI always gets item type 512, while the
            // keyword URI keeps the item's own type, so a structure group keeps its type here.
            TCMURI keywordURI = new TCMURI(taxonomyItem.getPublicationId(), taxonomyItem.getId(), taxonomyItem.getItemType(), 0);
            TCMURI taxonomyURI = new TCMURI(taxonomyItem.getPublicationId(), taxonomyItem.getTaxonomyId(), 512, 0);
            Keyword parentKeyword = null;
            // The parent is only a stub holding the taxonomy URI and the stored parent URI; none
            // of its other fields are filled in.
            if (StringUtils.isNotEmpty(taxonomyItem.getParent())) {
                parentKeyword = new Keyword(taxonomyURI.toString(), taxonomyItem.getParent());
            }
            String keywordName;
            String keywordDescription;
            boolean isUsedForIdentification = false;
            // Anything that is not a storage Keyword is read as a StructureGroup, the reverse of
            // mapKeyword(Keyword): directory becomes the name and title the description. Structure
            // groups are never marked as used for identification.
            if (taxonomyItem instanceof com.telmerex.storage.Keyword) {
                keywordName = ((com.telmerex.storage.Keyword) taxonomyItem).getName();
                keywordDescription = ((com.telmerex.storage.Keyword) taxonomyItem).getDescription();
                isUsedForIdentification = ((com.telmerex.storage.Keyword) taxonomyItem).isUsedForIdentification();
            } else {
                keywordName = ((StructureGroup) taxonomyItem).getDirectory();
                keywordDescription = ((StructureGroup) taxonomyItem).getTitle();
            }
            Keyword keyword = new Keyword(taxonomyURI.toString(), keywordURI.toString(), keywordName, parentKeyword);
            keyword.setKeywordDescription(keywordDescription);
            // An empty stored key leaves the keyword key unset instead of setting an empty string.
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
            keyword.setReferencedContentCount(taxonomyItem.getRelatedItems());

            // Related keyword URIs are built in the item's own publication with item type 1024 and
            // version 0; null relations are skipped.
            for (KeywordRelation keywordRelation : taxonomyItem.getKeywordRelations()) {
                if (keywordRelation != null) {
                    TCMURI relatedKeywordURI = new TCMURI(taxonomyItem.getPublicationId(), keywordRelation.getKeywordRelationPK().getKeywordToId(), 1024, 0);
                    keyword.addRelatedKeywordURI(relatedKeywordURI.toString());
                }
            }
            return keyword;
        }
        return null;
    }

    /**
     * Maps new ComponentPresentation data objects to old ComponentPresentation data objects, the implementation used is different for the ComponentPresentation depending
     * on the template format that it is used with.
     *
     * @param encoding Expected encoding of the component presentation
     * @param cp        The ComponentPresentation data that will be transfered into an old ComponentPresentation object
     * @param newCPType The new ComponentPresentationType
     * @return The old ComponentPresentation object
     */
    public static ComponentPresentation mapComponentPresentation(String encoding, com.telmerex.storage.ComponentPresentation cp, ComponentPresentationTypeEnum newCPType, String fileLocation) {
        if (cp == null) {
            LOG.debug("Could not map com.telmerex.storage.ComponentPresentation to com.telmerex.dcp.ComponentPresentation data, no data provided for mapping");
            return null;
        }
        if (newCPType == null) {
            LOG.debug("Could not map new ComponentPresentation to old ComponentPresentation data, no data type provided for mapping");
            return null;
        }
        // The content is decoded and trimmed once before the switch, so every presentation type
        // gets the same text without leading or trailing whitespace.
        String encodedContent = getEncodedContent(encoding, cp.getContent());
        switch (newCPType) {
            case JSP:
                return new JSPComponentPresentationImpl(cp.getNamespaceId(), cp.getPublicationId(), cp.getComponentId(), cp.getTemplateId(), encodedContent, fileLocation);
            case ASP:
                return new ASPComponentPresentationImpl(cp.getNamespaceId(), cp.getPublicationId(), cp.getComponentId(), cp.getTemplateId(), encodedContent, fileLocation);
            case TXT:
                return new ComponentPresentationImpl(cp.getNamespaceId(), cp.getPublicationId(), cp.getComponentId(), cp.getTemplateId(), encodedContent, fileLocation);
            case XML:
                // The XML presentation is the only one built without the file location.
                return new XMLComponentPresentationImpl(cp.getNamespaceId(), cp.getPublicationId(), cp.getComponentId(), cp.getTemplateId(), encodedContent);
            case ASCX:
                return new ASCXComponentPresentationImpl(cp.getNamespaceId(), cp.getPublicationId(), cp.getComponentId(), cp.getTemplateId(), encodedContent, fileLocation);
            case REL:
                // REL shares the plain implementation with TXT and differs only by the extra flag.
                return new ComponentPresentationImpl(cp.getNamespaceId(), cp.getPublicationId(), cp.getComponentId(), cp.getTemplateId(), encodedContent, fileLocation, true);
            default:
                // Any value not listed above is treated like TXT.
                return new ComponentPresentationImpl(cp.getNamespaceId(), cp.getPublicationId(), cp.getComponentId(), cp.getTemplateId(), encodedContent, fileLocation);
        }
    }

    private static String getEncodedContent(String encoding, byte[] content) {
        String encodedContent;
        // A null or empty encoding, or one the JVM does not support, falls back to the platform
        // default charset. The unsupported case is logged as a warning rather than failing the
        // mapping.
        if (StringUtils.isNotEmpty(encoding)) {
            try {
                encodedContent = new String(content, encoding).trim();
            } catch (UnsupportedEncodingException e) {
                LOG.warn("Unsupported encoding specified for Content: {}", encoding);
                encodedContent = new String(content).trim();
            }
        } else {
            encodedContent = new String(content).trim();
        }
        return encodedContent;
    }

    /**
     * Maps old ComponentPresentation data objects to new ComponentPresentation data objects.
     *
     * @param cp The old ComponentPresentation data that will be transfered into a new ComponentPresentation object
     * @return The new ComponentPresentation object
     * @throws com.telmerex.broker.StorageException
     */
    public static com.telmerex.storage.ComponentPresentation mapComponentPresentation(ComponentPresentation cp) throws StorageException {
        if (cp == null) {
            LOG.debug("Could not map com.telmerex.dcp.ComponentPresentation to com.telmerex.storage.ComponentPresentation data, no data provided for mapping");
            return null;
        }
        // The namespace is taken from the NamespaceLoader singleton, not from the presentation.
        // The content is encoded with String.getBytes(), which uses the platform default charset.
        return new com.telmerex.storage.ComponentPresentation(NamespaceLoader.getInstance().getNamespaceId(), cp.getPublicationId(), cp.getComponentId(),
                cp.getComponentTemplateId(), cp.getContent().getBytes());
    }

    /**
     * Maps new ComponentPresentationMeta data objects to old ComponentPresentationMeta data objects.
     *
     * @param cp The new ComponentPresentationMeta data that will be transfered into an old ComponentPresentationMeta object
     * @return The old ComponentPresentationMeta object
     */
    public static ComponentPresentationMeta mapComponentPresentationMeta(com.telmerex.storage.ComponentPresentationMeta cp) {
        // Both the presentation and its template metadata are required, because priority and
        // output format are read from the template metadata; if either is missing the result is
        // null.
        if (cp != null && cp.getTemplateMeta() != null) {
            TemplateMeta templateMeta = cp.getTemplateMeta();
            return new ComponentPresentationMetaImpl(cp.getNamespaceId(), cp.getPublicationId(), cp.getComponentId(), cp.getTemplateId(), templateMeta.getPriority(), templateMeta.getOutputFormat(), cp.getEncoding());
        } else {
            LOG.debug("Could not map componentpresentation metadata and template metadata, instances where invalid");
            return null;
        }
    }

    /**
     * Maps old ComponentPresentationMeta data objects to new ComponentPresentationMeta data objects.
     *
     * @param cp The old ComponentPresentationMeta data that will be transfered into a new ComponentPresentationMeta object
     * @return The new ComponentPresentationMeta object
     */
    public static com.telmerex.storage.ComponentPresentationMeta mapComponentPresentationMeta(ComponentPresentationMeta cp) {
        if (cp != null) {
            com.telmerex.storage.ComponentPresentationMeta presMeta = new com.telmerex.storage.ComponentPresentationMeta();
            presMeta.setNamespaceId(cp.getNamespaceId());
            presMeta.setComponentId(cp.getComponentId());
            presMeta.setTemplateId(cp.getTemplateId());
            presMeta.setPublicationId(cp.getPublicationId());
            presMeta.setOutputFormat(cp.getContentType());
            // The template metadata is built from the presentation's own fields, not looked up.
            presMeta.setTemplateMeta(mapComponentPresentationTemplate(cp));
            presMeta.setEncoding(cp.getEncoding());
            return presMeta;
        } else {
            LOG.debug("Could not map new componentpresentation metadata, null parameter.");
            return null;
        }
    }

    /**
     * Internally used by mapComponentPresentationMeta to map the old ComponentPresentationMeta data objects to TemplateMeta new data objects.
     *
     * @param cp The old ComponentPresentationMeta data that will be transfered into a new TemplateMeta object
     * @return The new TemplateMeta object
     */
    public static TemplateMeta mapComponentPresentationTemplate(ComponentPresentationMeta cp) {
        if (cp != null) {
            TemplateMeta templateMeta = new TemplateMeta();
            templateMeta.setNamespaceId(cp.getNamespaceId());
            templateMeta.setItemId(cp.getTemplateId());
            templateMeta.setPublicationId(cp.getPublicationId());
            templateMeta.setOutputFormat(cp.getContentType());
            templateMeta.setPriority(cp.getTemplatePriority());
            // The item type is always 32, and the title is built from the template id: template id
            // 87 gives "template87".
            templateMeta.setItemType(32);
            templateMeta.setTitle("template" + cp.getTemplateId());
            return templateMeta;
        } else {
            LOG.debug("Could not map new TemplateMeta, null componentPresentationMeta parameter.");
            return null;
        }
    }

    /**
     * Maps new BinaryVariant data objects to old BinaryMeta data objects.
     *
     * @param bv The new BinaryVariant data that will be transferred into an old BinaryMeta object
     * @return The old BinaryMeta object
     */
    public static BinaryMeta mapBinaryMeta(BinaryVariant bv) {
        if (bv != null && bv.getBinaryMeta() != null) {
            com.telmerex.storage.BinaryMeta binaryMeta = bv.getBinaryMeta();
            // The variant URI combines the binary's publication and item id with the variant id;
            // the second argument is a fixed constant passed unchanged.
            TCDURI binaryVariantURI = new TCDURI(binaryMeta.getPublicationId(), 481036337168L, binaryMeta.getItemId(), bv.getVariantId());
            // The namespace comes from the variant's primary key. Without multimedia metadata the
            // result still gets an empty CustomMeta, since mapCustomMeta turns null into an empty
            // one.
            if (binaryMeta.getMultimediaMeta() != null) {
                return new BinaryMetaImpl(bv.getBinaryVariantId().getNamespaceId(), binaryVariantURI, bv.getStructureGroupId(), bv.getBinaryType(),
                        bv.getPath(), bv.getDescription(), bv.isComponent(), bv.getUrl(),
                        mapCustomMeta(binaryMeta.getMultimediaMeta().getCustomMetaValues()));
            } else {
                return new BinaryMetaImpl(bv.getBinaryVariantId().getNamespaceId(), binaryVariantURI, bv.getStructureGroupId(), bv.getBinaryType(),
                        bv.getPath(), bv.getDescription(), bv.isComponent(), bv.getUrl(),
                        mapCustomMeta(null));
            }
        } else {
            LOG.debug("Could not map binary metadata and binaryvariant metadata, instances where null");
            return null;
        }
    }

    /**
     * Maps new BinaryVariant data objects to old BinaryMeta data objects.
     *
     * @param binaryVarsColl The new BinaryVariant data that will be transferred into old BinaryMeta objects
     * @return The collection of old BinaryMeta objects
     */
    public static Collection<BinaryMeta> mapBinaryMetas(Collection<BinaryVariant> binaryVarsColl) {
        // Variants that map to null, either null entries or entries without binary metadata, are
        // dropped. A null collection returns null, while the link info list mappers return an
        // empty list.
        if (binaryVarsColl != null) {
            List<BinaryMeta> oldBinaryMetas = new ArrayList<>();
            for (BinaryVariant bv : binaryVarsColl) {
                BinaryMeta oldBinaryMeta = MapperFactory.mapBinaryMeta(bv);
                if (oldBinaryMeta != null) {
                    oldBinaryMetas.add(oldBinaryMeta);
                }
            }
            return oldBinaryMetas;
        } else {
            LOG.debug("Could not map binaryVariants, collection was null");
            return null;
        }
    }

    /**
     * Maps an old BinaryMeta data object into a new BinaryMeta data object
     *
     * @param binaryMeta The binary metadata to be mapped
     * @return A new BinaryMeta data object
     */
    public static com.telmerex.storage.BinaryMeta mapBinaryMeta(BinaryMeta binaryMeta) {
        if (binaryMeta != null) {
            com.telmerex.storage.BinaryMeta mappedMeta = new com.telmerex.storage.BinaryMeta();
            mappedMeta.setNamespaceId(binaryMeta.getNamespaceId());
            mappedMeta.setBinaryType(binaryMeta.getType());
            mappedMeta.setItemId((int) binaryMeta.getId());
            mappedMeta.setPublicationId(binaryMeta.getPublicationId());
            return mappedMeta;
        } else {
            LOG.debug("Could not map binary metadata, parameter instance was null");
            return null;
        }
    }

    /**
     * Maps a new binary meta data object into a default
     * component meta data object for use in binary components
     *
     * @param binaryMeta The binaryMeta to be converted into a component meta
     * @return A ComponentMeta object or null if binaryMeta was null
     */
    public static ComponentMeta mapDefaultMultimediaComponentMeta(com.telmerex.storage.BinaryMeta binaryMeta) {
        if (binaryMeta != null) {
            ComponentMeta mappedCMeta = new ComponentMeta();
            mappedCMeta.setNamespaceId(binaryMeta.getNamespaceId());
            mappedCMeta.setMultimedia(true);
            mappedCMeta.setPublicationId(binaryMeta.getPublicationId());
            mappedCMeta.setItemId(binaryMeta.getItemId());
            // Placeholder values fill what a binary does not carry: the title is the URI string
            // built from the publication, a fixed constant and the item id, the trustee is
            // "unknown" and the schema id is 0.
            mappedCMeta.setTitle(new TCDURI(binaryMeta.getPublicationId(), 206158430224L, binaryMeta.getItemId()).toString());
            mappedCMeta.setTrustee("unknown");
            mappedCMeta.setSchemaId(0);
            return mappedCMeta;
        } else {
            LOG.debug("Could not map default component metadata, parameter binaryMeta was null");
            return null;
        }
    }

    /**
     * Maps old ComponentMeta data objects to new ComponentMeta data objects, only mapping the values available with new component meta.
     *
     * @param cm The old ComponentMeta data that will be transfered into a new ComponentMeta object
     * @return The new ComponentMeta object
     */
    public static ComponentMeta mapComponentMeta(com.telmerex.meta.ComponentMeta cm) {
        if (cm != null) {
            ComponentMeta mappedCMeta = new ComponentMeta();
            mappedCMeta.setNamespaceId(cm.getNamespaceId());
            mappedCMeta.setItemId(cm.getId());
            mappedCMeta.setMultimedia(cm.isMultimedia());
            mappedCMeta.setPublicationId(cm.getPublicationId());
            mappedCMeta.setSchemaId(cm.getSchemaId());
            mappedCMeta.setCreationDate(cm.getCreationDate());
            // Custom metadata is only set when present, so a component without it keeps the
            // storage object's default.
            if (cm.getCustomMeta() != null) {
                mappedCMeta.setCustomMeta(cm.getCustomMeta());
            }
            mappedCMeta.setInitialPublishDate(cm.getInitialPublicationDate());
            // The reference author becomes the trustee and the categories become the related
            // keywords; only the fields listed here are carried over.
            mappedCMeta.setTrustee(cm.getAuthor());
            mappedCMeta.setTitle(cm.getTitle());
            mappedCMeta.setMinorVersion(cm.getMinorVersion());
            mappedCMeta.setMajorVersion(cm.getMajorVersion());
            mappedCMeta.setModificationDate(cm.getModificationDate());
            mappedCMeta.setLastPublishDate(cm.getLastPublicationDate());
            mappedCMeta.setOwningPublication(cm.getOwningPublicationId());
            mappedCMeta.setRelatedKeywords(cm.getCategories());
            return mappedCMeta;
        } else {
            LOG.debug("Could not map default component metadata, parameter binaryMeta was null");
            return null;
        }
    }

    /**
     * Maps a BinaryMeta data object into a BinaryVariant data object
     *
     * @param binaryMeta The binary metadata to be mapped
     * @return A new BinaryVariant data object
     */
    public static BinaryVariant mapBinaryVariant(BinaryMeta binaryMeta) {
        if (binaryMeta != null) {
            BinaryVariant binaryVariant = new BinaryVariant();
            BinaryVariantPK binaryVariantPK = new BinaryVariantPK();
            binaryVariantPK.setNamespaceId(binaryMeta.getNamespaceId());
            binaryVariantPK.setBinaryId((int) binaryMeta.getId());
            binaryVariantPK.setPublicationId(binaryMeta.getPublicationId());
            binaryVariantPK.setVariantId(binaryMeta.getVariantId());
            // The primary key and the nested binary metadata are derived from the same reference
            // object, so their namespace, publication and id agree.
            binaryVariant.setBinaryVariantId(binaryVariantPK);
            binaryVariant.setComponent(binaryMeta.isComponent());
            binaryVariant.setDescription(binaryMeta.getDescription());
            binaryVariant.setPath(binaryMeta.getPath());
            binaryVariant.setStructureGroupId(binaryMeta.getStructureGroupId());
            // The reference URL path is stored as the variant url.
            binaryVariant.setUrl(binaryMeta.getURLPath());
            binaryVariant.setBinaryMeta(mapBinaryMeta(binaryMeta));
            binaryVariant.setBinaryType(binaryMeta.getType());
            return binaryVariant;
        } else {
            LOG.debug("Could not map binary variant, parameter instance was null");
            return null;
        }
    }

    /**
     * Maps a Reference data object into a ReferenceEntry data object
     *
     * @param namespaceId The namespaceId the reference entry object should live in
     * @param pubId       The publication ID we added to the reference entry
     * @param ref         The reference to be mapped
     * @return A new ReferenceEntry instance
     */
    public static ReferenceEntry mapReferenceInstance(int namespaceId, int pubId, Reference ref) {
        if (ref != null) {
            ReferenceEntry refEntry = new ReferenceEntry();
            // Namespace and publication come from the caller, not from the reference; only the two
            // URIs are read from it.
            refEntry.setNamespaceId(namespaceId);
            refEntry.setPublicationId(pubId);
            refEntry.setReferencedURI(ref.getReferencedURI());
            refEntry.setReferencingURI(ref.getReferencingURI());
            return refEntry;
        } else {
            LOG.debug("Could not map reference, parameter instance was null");
        }
        return null;
    }

    /**
     * Maps a ReferenceEntry data object into a Reference data object
     *
     * @param ref The reference entry to be mapped
     * @return A new Reference instance
     */
    public static Reference mapReferenceInstance(ReferenceEntry ref) {
        if (ref != null) {
            return new Reference(ref.getReferencedURI(), ref.getReferencingURI());
        } else {
            LOG.debug("Could not map reference, parameter instance was null");
        }
        return null;
    }

    /**
     * Maps a CharacterData object into a PageContent object
     *
     * @param cData The character data to be mapped
     * @return A new PageContent instance
     */
    public static PageContent mapPageContentReference(CharacterData cData) {
        if (cData != null) {
            // A failure to read the character data is logged as an error and yields null, the same
            // result as a null argument.
            try {
                PageContent pageContent = new PageContent();
                pageContent.setNamespaceId(cData.getNamespaceId());
                pageContent.setPublicationId(cData.getPublicationId());
                pageContent.setPageId(cData.getId());
                pageContent.setContent(cData.getString());
                pageContent.setCharSet(cData.getCharsetName());
                return pageContent;
            } catch (IOException e) {
                LOG.error("CharacterData string could not be retrieved.", e);
                return null;
            }
        } else {
            LOG.debug("Could not map pageContent, cData was null");
        }
        return null;
    }

    /**
     * Maps an PageContent object into a CharacterData object
     *
     * @param pageContent The page content instance to be mapped
     * @return A new CharacterData instance
     */
    public static CharacterData mapPageContentReference(PageContent pageContent) {
        if (pageContent != null) {
            return new CharacterDataString(pageContent.getNamespaceId(), pageContent.getPublicationId(), pageContent.getPageId(), pageContent.getContent(), pageContent.getCharSet());
        } else {
            LOG.debug("Could not map to characterData, pageContent was null");
        }
        return null;
    }

    /**
     * Maps an TrackedPage object into a PageVisit object
     *
     * @param trackedPage The tracked page data object to be mapped
     * @return A new PageVisit instance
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
            LOG.debug("Could not map to pageVisit, trackedPage was null");
        }
        return null;
    }

    /**
     * Maps an PageVisit object into a TrackedPage object
     *
     * @param pageVisit The page visit data object to be mapped
     * @return A new TrackedPage instance
     */
    public static TrackedPage mapPageVisit(PageVisit pageVisit) {
        if (pageVisit != null) {
            // The visit value is cast to int for the tracked page.
            return new TrackedPageImpl(pageVisit.getTimeFrameId(), pageVisit.getUserId(), pageVisit.getPageId(), (int) pageVisit.getVisitValue());
        } else {
            LOG.debug("Could not map to trackedPage, pageVisit was null");
        }
        return null;
    }

    /**
     * Maps Vector containing PageVisit object into a Vector containing TrackedPage objects
     *
     * @param pageVisits The page visits data objects to be mapped
     * @return A new Vector with all tracked page objects
     */
    public static Vector<TrackedPage> mapPageVisit(Vector<PageVisit> pageVisits) {
        // A null vector gives an empty vector, and entries that map to null are skipped.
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
     * Maps a new Publication data object into an old PublicationMeta data object
     *
     * @param publication The new Publication to be mapped into a PublicationMeta
     * @return A new PublicationMeta data object
     * @throws StorageException {@link com.telmerex.storage.dao.ItemDAO}
     */
    public static PublicationMeta mapPublication(Publication publication) throws StorageException {
        // A null publication yields an empty PublicationMetaImpl rather than null, and no metadata
        // lookup is made for it.
        PublicationMeta publicationMeta = new PublicationMetaImpl();
        if (publication != null) {
            publicationMeta.setId(publication.getId());
            publicationMeta.setTitle(publication.getTitle());
            publicationMeta.setKey(publication.getKey());
            publicationMeta.setPublicationPath(publication.getPublicationPath());
            publicationMeta.setPublicationUrl(publication.getPublicationUrl());
            publicationMeta.setMultimediaPath(publication.getMultimediaPath());
            publicationMeta.setMultimediaUrl(publication.getMultimediaUrl());
            // Custom metadata needs a storage lookup, so every mapped publication costs one DAO
            // query.
            loadCustomMeta(publicationMeta);
        }
        return publicationMeta;
    }

    /**
     * Loads custom meta into supplied PublicationMeta object, taken from the publication's item metadata.
     *
     * @param publicationMeta The publication meta to populate the custom meta into
     * @throws StorageException If retrieving the metadata of the publication fails
     */
    private static void loadCustomMeta(PublicationMeta publicationMeta) throws StorageException {
        // The item DAO is fetched from the default storage configuration on every call.
        ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDefaultDAO(StorageTypeMapping.ITEM_META);
        int publicationId = publicationMeta.getId();
        LOG.debug("Retrieving publication custom metadata for publication: {}", publicationId);
        // Publication metadata is looked up as items of type 1 within that publication.
        List<ItemMeta> list = itemDAO.findByPublicationIdAndItemType(publicationId, 1);
        if (list != null && !list.isEmpty()) {
            // Only the first item found is used; more than one is logged as a warning. With none,
            // the custom metadata stays as the PublicationMetaImpl constructor left it.
            if (list.size() > 1) {
                LOG.warn("Found more then one publication metadata item for publication: {}", publicationId);
            }
            publicationMeta.setCustomMeta(mapCustomMeta(list.iterator().next().getCustomMetaValues()));
        } else {
            LOG.debug("Publication metadata item not found for publication: {}", publicationId);
        }
    }

    /**
     * Maps a list of new Publication data objects into a list of old PublicationMeta objects
     *
     * @param publications The list of new Publication to be mapped into a PublicationMeta
     * @return An array of PublicationMeta data objects
     * @throws StorageException {@link com.telmerex.storage.dao.ItemDAO}
     */
    public static PublicationMeta[] mapPublications(List<Publication> publications) throws StorageException {
        List<PublicationMeta> publicationMetaList = new ArrayList<>(publications.size());
        // Copies the same fields as mapPublication for each entry, keeps the input order, and
        // makes one metadata query per publication.
        for (Publication publication : publications) {
            PublicationMeta publicationMeta = new PublicationMetaImpl();
            publicationMeta.setId(publication.getId());
            publicationMeta.setTitle(publication.getTitle());
            publicationMeta.setKey(publication.getKey());
            publicationMeta.setPublicationPath(publication.getPublicationPath());
            publicationMeta.setPublicationUrl(publication.getPublicationUrl());
            publicationMeta.setMultimediaPath(publication.getMultimediaPath());
            publicationMeta.setMultimediaUrl(publication.getMultimediaUrl());
            loadCustomMeta(publicationMeta);
            publicationMetaList.add(publicationMeta);
        }
        return publicationMetaList.toArray(new PublicationMeta[publicationMetaList.size()]);
    }

    /**
     * Maps an old Timeframe data object into a new TimeFrame data object
     *
     * @param timeFrame The old Timeframe data object to be mapped to TimeFrame
     * @return A new TimeFrame data object
     */
    public static TimeFrame mapTimeframe(Timeframe timeFrame) {
        if (timeFrame != null) {
            TimeFrame result = new TimeFrame();
            result.setPresentationId(timeFrame.getPresentationId());
            // Field names differ between the two models: stop date pairs with end time, and period
            // multiplier and type with multiplier and type.
            result.setTimeFrameId(timeFrame.getId());
            result.setPeriodMultiplier(timeFrame.getMultiplier());
            result.setPeriodType(timeFrame.getType());
            result.setStartDate(timeFrame.getStartTime());
            result.setStopDate(timeFrame.getEndTime());
            return result;
        } else {
            LOG.debug("Could not map to new timeFrame, old timeFrame parameter was null");
        }
        return null;
    }

    /**
     * Maps a new TimeFrame data object into an old Timeframe data object
     *
     * @param timeFrame The new TimeFrame data object to be mapped as an old Timeframe
     * @return An old Timeframe data object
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
            LOG.debug("Could not map to old timeFrame, new timeFrame parameter was null");
        }
        return null;
    }

    /**
     * Maps an old Schema data object into a new Schema data object
     *
     * @param oldSchema The old Schema data object to be mapped as a new Schema
     * @return A new Schema data object
     */
    public static Schema mapSchema(com.telmerex.broker.schemas.Schema oldSchema) {
        if (oldSchema != null) {
            Schema schema = new Schema();
            schema.setNamespaceId(oldSchema.getNamespaceId());
            schema.setSchemaContent(oldSchema.getContent());
            schema.setPublicationId(oldSchema.getPublicationId());
            schema.setSchemaId(oldSchema.getSchemaId());
            return schema;
        }
        return null;
    }

    /**
     * Maps a new Schema data object into an old Schema data object
     *
     * @param newSchema The new Schema data object to be mapped as an old Schema
     * @return An old Schema data object
     */
    public static com.telmerex.broker.schemas.Schema mapSchema(Schema newSchema) {
        if (newSchema != null) {
            SchemaImpl oldSchema = new SchemaImpl();
            oldSchema.setContent(newSchema.getSchemaContent());
            oldSchema.setNamespaceId(newSchema.getNamespaceId());
            oldSchema.setPublicationId(newSchema.getPublicationId());
            oldSchema.setSchemaId(newSchema.getSchemaId());
            return oldSchema;
        }
        return null;
    }

    /**
     * Maps an old XSLT data object into a new XSLTContent data object
     *
     * @param oldXSLT The old XSLT data object to be mapped as a new XSLTContent
     * @return A new XSLTContent data object
     */
    public static XSLTContent mapXSLT(XSLT oldXSLT) {
        if (oldXSLT != null) {
            XSLTContent xslt = new XSLTContent();
            xslt.setNamespaceId(oldXSLT.getNamespaceId());
            xslt.setPublicationId(oldXSLT.getPublicationId());
            // The component template id of the old XSLT becomes the XSLT id, and the reverse
            // mapping passes it back in that place.
            xslt.setXsltId(oldXSLT.getComponentTemplateId());
            xslt.setContent(oldXSLT.getContent());
            // The old model keeps the last modified time as epoch milliseconds; it is wrapped in a
            // Date here and unwrapped with getTime() in mapXSLTContent.
            xslt.setLastModified(new Date(oldXSLT.getLastModified()));
            return xslt;
        } else {
            LOG.debug("Could not map to new XSLTContent, old XSLT parameter was null");
        }
        return null;
    }

    /**
     * Maps a new XSLTContent data object into an old XSLT data object
     *
     * @param newXSLTContent The new XSLTContent data object to be mapped as an old XSLT data object
     * @return An old XSLT data object
     */
    public static XSLT mapXSLTContent(XSLTContent newXSLTContent) {
        if (newXSLTContent != null) {
            XSLT oldXSLT = new XSLTImpl(newXSLTContent.getContent(), newXSLTContent.getXsltId(), newXSLTContent.getNamespaceId(),
                    newXSLTContent.getPublicationId(), newXSLTContent.getLastModified().getTime());
            return oldXSLT;
        } else {
            LOG.debug("Could not map to old XSLTContent, new XSLT parameter was null");
        }
        return null;
    }

    /**
     * Maps a new BinaryContent data object into a BinaryDataBuffer data object
     *
     * @param newBinaryContent The new BinaryContent data object to be mapped as an old BinaryData data object
     * @return A BinaryData data object of buffer implementation
     */
    public static BinaryData mapBinaryContent(BinaryContent newBinaryContent) {
        if (newBinaryContent != null) {
            BinaryDataBuffer oldBinary = new BinaryDataBuffer(newBinaryContent.getNamespaceId(), newBinaryContent.getPublicationId(), newBinaryContent.getBinaryId(),
                    newBinaryContent.getContent(), newBinaryContent.getVariantId());
            return oldBinary;
        } else {
            LOG.debug("Could not map to old binary data, new binary content parameter was null");
        }
        return null;
    }

    /**
     * Maps an old BinaryData data object into a new BinaryContent data object
     *
     * @param oldBinaryData The old BinaryData data object to be mapped as a new BinaryContent data object
     * @return A new BinaryContent data object
     */
    public static BinaryContent mapBinaryData(BinaryData oldBinaryData) {
        if (oldBinaryData != null) {
            try {
                // Reading the bytes can throw IOException; that case is logged at debug level and
                // returns null, the same as a null argument.
                BinaryContent newBinaryContent = new BinaryContent(oldBinaryData.getNamespaceId(), oldBinaryData.getPublicationId(), oldBinaryData.getId(), oldBinaryData.getVariantId(), oldBinaryData.getBytes());
                return newBinaryContent;
            } catch (IOException e) {
                LOG.debug("Could not map to new BinaryContent, old BinaryData throws exception in getBytes() method");
                return null;
            }
        } else {
            LOG.debug("Could not map to new BinaryContent, old BinaryData parameter was null");
        }
        return null;
    }

    /**
     * Maps a collection of BinaryContent data objects into a collection of BinaryData objects
     *
     * @param newBinaryContents The collection of binary contents to be mapped
     * @return the binary datas mapped from the binary contents.
     */
    public static Collection<BinaryData> mapBinaryContents(Collection<BinaryContent> newBinaryContents) {
        // A null collection returns null, and entries that map to null are dropped.
        if (newBinaryContents != null) {
            List<BinaryData> oldBinaryDatas = new ArrayList<>();
            for (BinaryContent binaryContent : newBinaryContents) {
                BinaryData oldBinaryData = MapperFactory.mapBinaryContent(binaryContent);
                if (oldBinaryData != null) {
                    oldBinaryDatas.add(oldBinaryData);
                }
            }
            return oldBinaryDatas;
        } else {
            LOG.debug("Could not map to old binary datas, new binary contents parameter was null");
        }
        return null;
    }
}
