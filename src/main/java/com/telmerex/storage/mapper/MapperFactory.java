package com.telmerex.storage.mapper;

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

/**
 * creates mapping instances between old beans and new beans.
 */
public class MapperFactory {
	
	/** logger for this class. */
	private static final Logger LOG = LoggerFactory.getLogger(MapperFactory.class);

	/**
	 * Holds only static mappers; it is never instantiated.
	 */
	private MapperFactory() {
	}

	/**
	 * Returns the base dao of the given DAO.
	 * 
	 * @param dao the DAO to find the base dao of.
	 * @return the base dao of the given DAO, or the DAO itself if there is no wrapped DAO.
	 */
	public static BaseDAO getWrappedDAO(BaseDAO dao) {
		// A null subtype means unwrap all the way down.
		return getWrappedDAO(null, dao);
	}
	
	/**
	 * Returns the base dao of the given {@link BaseDAO} subtype.
	 * 
	 * @param desiredSubType the subtype requested. Can be null if the actual base {@link BaseDAO} is needed.
	 * @param dao the dao to extract basedao from
	 * @return the base dao of the given DAO, or the given type.
	 */
	public static BaseDAO getWrappedDAO(Class<? extends BaseDAO> desiredSubType, BaseDAO dao) {
		BaseDAO item = dao;
		// Unwraps until it reaches the first DAO of the requested subtype or a DAO that is not a
		// WrappableDAO. If the subtype never appears, the innermost DAO is returned rather than
		// null. A null dao, or a getWrapped() that returns null, ends the loop and yields null.
		while (item instanceof WrappableDAO && (desiredSubType == null || !desiredSubType.isInstance(item))) {
			item = ((WrappableDAO) item).getWrapped();
		}
		return item;
	}
	
	/**
	 * Returns the component presentation type enumeration value for the given string value.
	 * 
	 * @param type
	 *            the string representation of a cp type enum value.
	 * @return the enumeration value.
	 */
	public static ComponentPresentationTypeEnum getComponentPresentationType(String type) {
		// Prefix match, case-sensitive, so "JSPX" maps to JSP. A null or unmatched string falls
		// back to TXT.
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
	 * Returns a mapped item metadata object for the local item metadata object.
	 * 
	 * @param itemMeta
	 *            the local item metadata object.
	 * @return the new metadata object.
	 */
	public static Item mapItemMetaInstance(ItemMeta itemMeta) {
		if (itemMeta != null) {
			ItemImpl item = null;

			// Other ItemMeta subtypes leave item null, so null is returned. Every mapped type gets
			// lazily loaded keywords.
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
	 * Returns the mapped customer characteristic object to new object type.
	 * 
	 * @param cc
	 *            the local customer characteristic.
	 * @return the new customer characteristics instance.
	 */
	public static CustomerCharacteristic mapCustomerCharacteristicInstance(com.telmerex.storage.CustomerCharacteristic cc) {
		if (cc != null) {
			return new CustomerCharacteristicImpl(mapUserInstance(cc.getUser()), cc.getName(), cc.getValue());
		}
		return null;
	}

	/**
	 * Returns a User that is mapped from the local storage User.
	 * 
	 * @param user
	 *            the local storage user object.
	 * @return the mapped User.
	 */
	public static User mapUserInstance(com.telmerex.storage.User user) {
		if (user != null) {
			return new UserImpl(user.getPresentationId(), user.getUserId(), user.getUserLogin());
		}
		return null;
	}

	/**
	 * Returns a local storage user that is mapped from the given User.
	 * 
	 * @param user
	 *            the User instance.
	 * @return the mapped local storage User.
	 */
	public static com.telmerex.storage.User mapUserInstance(User user) {
		if (user != null) {
			com.telmerex.storage.User newUser = new com.telmerex.storage.User(user.getPresentationId(), user.getLogin());
			// Only a positive id is copied; 0 or a negative id leaves the storage User's own
			// value.
			if (user.getId() > 0) {
				newUser.setUserId(user.getId());
			}
			return newUser;
		}
		return null;
	}

	/**
	 * Returns the tracking key instance mapped to new type.
	 * 
	 * @param tk
	 *            the local tracking key instance.
	 * @return the new tracking key instance.
	 */
	public static TrackingKey mapTrackingKeyInstance(com.telmerex.storage.TrackingKey tk) {
		if (tk != null) {
			return new TrackingKeyImpl(mapUserInstance(tk.getUser()), tk.getName(), tk.getValue());
		}
		return null;
	}

	/**
	 * Returns a mapped LinkInfo from a local link info object.
	 * 
	 * @param linkInfo
	 *            the local link info.
	 * @return a mapped LinkInfo.
	 */
	public static LinkInfo mapLinkInfoInstance(com.telmerex.storage.LinkInfo linkInfo) {
		if (linkInfo != null) {
			// The anchor comes from the storage component position, and the template fields from
			// getTemplateId and getTemplatePriority.
			return new LinkInfoImpl(linkInfo.getPublicationId(), linkInfo.getPageId(), linkInfo.getComponentId(),
					linkInfo.getTemplateId(), linkInfo.getTemplatePriority(), linkInfo.getComponentPosition(),
					linkInfo.getUrl());
		}
		return null;
	}

	/**
	 * Returns a mapped local LinkInfo from a linking link info instance.
	 * 
	 * @param lInfo
	 *            the linking instance of linkinfo.
	 * @return the local instance of link instance.
	 */
	public static com.telmerex.storage.LinkInfo mapLinkInfoInstance(LinkInfo lInfo) {
		if (lInfo != null) {
			com.telmerex.storage.LinkInfo linkInfo = new com.telmerex.storage.LinkInfo();
			linkInfo.setComponentId(lInfo.getComponentId());
			// This is the inverse of the mapping above: the anchor goes back into the component
			// position.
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
	 * Returns a List of mapped local LinkInfo from a linking link info instance list.
	 * 
	 * @param linkInfos
	 *            list of linking instances of linkinfo.
	 * @return list of local instances of link instance.
	 */
	public static List<com.telmerex.storage.LinkInfo> mapLinkInfoInstance(List<LinkInfo> linkInfos) {
		List<com.telmerex.storage.LinkInfo> result = new ArrayList<com.telmerex.storage.LinkInfo>();
		if (linkInfos != null) {
			// Null list elements map to null and are dropped, so the result may be shorter than
			// the input; a null list gives an empty list, never null.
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
	 * Returns a List of linking instances of link instance based on the supplied
	 * local instances of link instance.
	 * 
	 * @param linkInfos
	 *            list of local instances of link instance.
	 * @return list of linking instances of linkinfo.
	 */
	public static List<LinkInfo> mapLinkInfoInstances(List<com.telmerex.storage.LinkInfo> linkInfos) {
		// This cannot be an overload of mapLinkInfoInstance(List) because both List parameters
		// erase to the same type, hence the different name.
		List<LinkInfo> result = new ArrayList<LinkInfo>();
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
	 * Returns a mapped custom meta object from a list of CustomMetaValue objects.
	 * 
	 * @param metaValues
	 *            the list of custom meta values
	 * @return the mapped custom meta.
	 */
	public static CustomMeta mapCustomMeta(List<CustomMetaValue> metaValues) {
		if (metaValues != null && !metaValues.isEmpty()) {
			Map<String, NameValuePair> nameValuePairs = new LinkedHashMap<String, NameValuePair>();
			for (CustomMetaValue metaValue : metaValues) {
				// Rows that share a key name are merged into one NameValuePair with several
				// values. The metadata type comes from the first row seen for that key, and
				// LinkedHashMap keeps keys in first-seen order.
				if (nameValuePairs.containsKey(metaValue.getKeyName())) {
					NameValuePair nameValuePair = nameValuePairs.get(metaValue.getKeyName());
					nameValuePair.addValue(metaValue.getValue());
				} else {
					NameValuePair nameValuePair = new NameValuePair(metaValue.getKeyName(), metaValue.getMetadataType(),
							metaValue.getValue());
					nameValuePairs.put(metaValue.getKeyName(), nameValuePair);
				}
			}
			if (!nameValuePairs.isEmpty()) {
				return new CustomMeta("custom-meta", nameValuePairs, null);
			}
			LOG.debug("Empty metaValues (empty data provided for mapping); mapping to empty custom meta");
			return new CustomMeta("custom-meta", new HashMap<String, NameValuePair>(), null);
		}
		// Never returns null: null or empty input still gives an empty "custom-meta" object, and
		// mapBinaryMeta relies on that.
		LOG.debug("No data provided for mapping; mapping to empty custom meta");
		return new CustomMeta("custom-meta", new HashMap<String, NameValuePair>(), null);
	}

	/**
	 * Returns a list of categories that can be used by the page and component meta object.
	 * 
	 * @param relatedKeywords
	 *            the related keywords used to construct the category list.
	 * @return the category list
	 */
	public static Category[] mapCategories(List<RelatedKeyword> relatedKeywords) {
		return mapCategories(relatedKeywords, false);
	}

	/**
	 * Returns a list of categories that can be used by the page and component meta object.
	 * 
	 * @param relatedKeywords
	 *            the related keywords used to construct the category list.
	 * @param lazyKeywordLoad
	 *            defines if the keywords used by the category should be loaded lazily or not.
	 * @return the category list
	 */
	public static Category[] mapCategories(List<RelatedKeyword> relatedKeywords, boolean lazyKeywordLoad) {
		// A TreeMap makes the returned categories sorted by name, not by input order.
		Map<String, Category> mappedCategories = new TreeMap<String, Category>();
		if (relatedKeywords != null) {
			for (RelatedKeyword relatedKeyword : relatedKeywords) {
				// Null entries, entries with facet type 4 and entries without a category name are
				// skipped.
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
						// For example, publication 5, keyword 12 and taxonomy 3 give
						// "tcm:5-12-1024" and "tcm:5-3-512".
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
		return mappedCategories.values().toArray(new Category[mappedCategories.values().size()]);
	}

	/**
	 * Returns a mapped keyword metadata object.
	 * 
	 * @param keyword
	 *            the keyword that needs to be mapped.
	 * @return the mapped metadata instance.
	 */
	public static KeywordMeta mapKeywordMeta(Keyword keyword) throws ParseException {
		if (keyword != null) {
			// Parsing the keyword URI can throw ParseException, which propagates to the caller.
			TCMURI keywordURI = new TCMURI(keyword.getKeywordURI());
			KeywordMeta keywordMeta = new KeywordMeta();
			keywordMeta.setItemId(keywordURI.getItemId());
			keywordMeta.setPublicationId(keywordURI.getPublicationId());
			keywordMeta.setItemType(keywordURI.getItemType());
			keywordMeta.setTitle(keyword.getKeywordName());
			keywordMeta.setKeywordName(keyword.getKeywordName());
			if (keyword.getKeywordMeta() != null) {
				keywordMeta.setCustomMeta(keyword.getKeywordMeta());
			}
			return keywordMeta;
		}
		return null;
	}

	/**
	 * Returns a mapped TaxonomyItem that is based on the keyword but without the keyword relations.
	 * 
	 * @param keyword
	 *            the keyword that needs to be mapped.
	 * @return the mapped taxonomy instance (without keyword relations)
	 */
	public static TaxonomyItem mapKeyword(Keyword keyword) throws ParseException {
		if (keyword != null) {
			TCMURI keywordURI = new TCMURI(keyword.getKeywordURI());
			TCMURI taxonomyURI = new TCMURI(keyword.getTaxonomyURI());
			TaxonomyItem taxonomyItem;
			// Item type 4 becomes a StructureGroup: the keyword name goes to the directory and the
			// description to the title. Every other type becomes a storage Keyword.
			if (keywordURI.getItemType() == 4) {
				StructureGroup structureGroup = new StructureGroup();
				structureGroup.setDirectory(keyword.getKeywordName());
				structureGroup.setTitle(keyword.getKeywordDescription());
				taxonomyItem = structureGroup;
			} else {
				com.telmerex.storage.Keyword kwd = new com.telmerex.storage.Keyword();
				kwd.setName(keyword.getKeywordName());
				kwd.setDescription(keyword.getKeywordDescription());
				kwd.setUsedForIdentification(keyword.isUsedForIdentification());
				taxonomyItem = kwd;
			}
			taxonomyItem.setId(keywordURI.getItemId());
			taxonomyItem.setPublicationId(keywordURI.getPublicationId());
			taxonomyItem.setItemType(keywordURI.getItemType());
			taxonomyItem.setTaxonomyId(taxonomyURI.getItemId());
			taxonomyItem.setLeft(keyword.getKeywordLeft());
			taxonomyItem.setRight(keyword.getKeywordRight());
			// Depth counts parent links: a root keyword is 0 and its direct child is 1.
			int keywordDepth = 0;
			Keyword currentKeyword = keyword;
			while (currentKeyword.getParentKeyword() != null) {
				keywordDepth++;
				currentKeyword = currentKeyword.getParentKeyword();
			}
			taxonomyItem.setDepth(keywordDepth);
			taxonomyItem.setKey(keyword.getKeywordKey());
			if (keyword.getParentKeyword() != null) {
				taxonomyItem.setParent(keyword.getParentKeyword().getKeywordURI());
			}
			taxonomyItem.setHasChildren(keyword.hasKeywordChildren());
			taxonomyItem.setAbstract(keyword.isKeywordAbstract());
			taxonomyItem.setNavigable(keyword.isKeywordNavigable());
			return taxonomyItem;
		}
		return null;
	}

	/**
	 * Returns the mapped Keyword with related keywords.
	 * 
	 * @param taxonomyItem
	 *            the taxonomy item to map
	 * @return the mapped keyword with related keyword list
	 */
	public static Keyword mapKeyword(TaxonomyItem taxonomyItem) {
		if (taxonomyItem != null) {
			TCMURI keywordURI = new TCMURI(taxonomyItem.getPublicationId(), taxonomyItem.getId(), taxonomyItem.getItemType(),
					0);
			TCMURI taxonomyURI = new TCMURI(taxonomyItem.getPublicationId(), taxonomyItem.getTaxonomyId(),
					512, 0);
			Keyword parentKeyword = null;
			// The parent is rebuilt only from the taxonomy URI and the parent URI string, so its
			// own parent chain is not restored.
			if (StringUtils.isNotEmpty(taxonomyItem.getParent())) {
				parentKeyword = new Keyword(taxonomyURI.toString(), taxonomyItem.getParent());
			}
			String name;
			String description;
			boolean isUsedForIdentification = false;

			// Any TaxonomyItem that is not a storage Keyword must be a StructureGroup; otherwise
			// the cast below throws ClassCastException.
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
			// The key is set only when non-empty, so the Keyword keeps its own default otherwise.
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
			// getKeywordRelations() must not return null. Null relations are skipped, and related
			// URIs use this item's publication with type 1024.
			for (KeywordRelation keywordRelation : taxonomyItem.getKeywordRelations()) {
				if (keywordRelation != null) {
					TCMURI relatedKeywordURI = new TCMURI(taxonomyItem.getPublicationId(), keywordRelation
							.getKeywordRelationPK().getKeywordToId(), 1024, 0);
					keyword.addRelatedKeywordURI(relatedKeywordURI.toString());
				}
			}
			return keyword;
		}
		return null;
	}

	/**
	 * Returns the old component presentation object.
	 * 
	 * @param encoding
	 *            content encoding
	 * @param newCP
	 *            the new component presentation
	 * @param type
	 *            the presentation type
	 * @param fileLocation
	 *            file location of the presentation
	 * @return the matching old object to new object.
	 */
	public static ComponentPresentation mapComponentPresentation(String encoding, com.telmerex.storage.ComponentPresentation newCP,
			ComponentPresentationTypeEnum type, String fileLocation) {
		if (newCP == null) {
			LOG.debug("Could not map com.telmerex.storage.ComponentPresentation to com.telmerex.dcp.ComponentPresentation data, no data provided for mapping");
			return null;
		}
		if (type == null) {
			LOG.debug("Could not map new ComponentPresentation to old ComponentPresentation data, no data type provided for mapping");
			return null;
		}
		// Content is decoded once before the switch and trimmed, so surrounding whitespace is lost
		// for every type.
		String encodedContent = getEncodedContent(encoding, newCP.getContent());
		switch (type) {
		case JSP:
			return new JSPComponentPresentationImpl(newCP.getPublicationId(), newCP.getComponentId(),
					newCP.getTemplateId(), encodedContent, fileLocation);
		case ASP:
			return new ASPComponentPresentationImpl(newCP.getPublicationId(), newCP.getComponentId(),
					newCP.getTemplateId(), encodedContent, fileLocation);
		case TXT:
			return new ComponentPresentationImpl(newCP.getPublicationId(), newCP.getComponentId(), newCP.getTemplateId(),
					encodedContent, fileLocation);
		case XML:
			// The XML variant takes no file location.
			return new XMLComponentPresentationImpl(newCP.getPublicationId(), newCP.getComponentId(), newCP.getTemplateId(),
					encodedContent);
		case ASCX:
			return new ASCXComponentPresentationImpl(newCP.getPublicationId(), newCP.getComponentId(), newCP.getTemplateId(),
					encodedContent, fileLocation);
		case REL:
			// REL uses the plain implementation plus a true flag rather than a class of its own.
			return new ComponentPresentationImpl(newCP.getPublicationId(), newCP.getComponentId(), newCP.getTemplateId(),
					encodedContent, fileLocation, true);
		default:
			return new ComponentPresentationImpl(newCP.getPublicationId(), newCP.getComponentId(), newCP.getTemplateId(),
					encodedContent, fileLocation);
		}
	}
	
	/**
	 * Decodes the content with the given encoding, falling back to the platform default when none or an unsupported one is given.
	 */
	private static String getEncodedContent(String encoding,byte[] content){		
		// A null or empty encoding, or one the JVM does not support, falls back to the platform
		// default charset. content must not be null, because the String constructor throws on
		// null.
		if (StringUtils.isNotEmpty(encoding)) {
			try {
				return new String(content,encoding).trim();
			} catch (UnsupportedEncodingException e) {
				LOG.warn("Unsupported encoding specified for Content: {}", encoding);
			}
		}
		
		return new String(content).trim();		
	}

	/**
	 * Returns a newly mapped storage CP instance of the old CP instance.
	 * 
	 * @param oldCP
	 *            the old CP instance to map from.
	 * @return the new storage CP instance.
	 */
	public static com.telmerex.storage.ComponentPresentation mapComponentPresentation(ComponentPresentation oldCP) {
		if (oldCP == null) {
			LOG.debug("Could not map com.telmerex.dcp.ComponentPresentation to com.telmerex.storage.ComponentPresentation data, no data provided for mapping");
			return null;
		}
		// getBytes() uses the platform default charset, not the presentation's encoding, and
		// getContent() must not be null.
		return new com.telmerex.storage.ComponentPresentation(oldCP.getPublicationId(), oldCP.getComponentId(),
				oldCP.getComponentTemplateId(), oldCP.getContent().getBytes());
	}

	/**
	 * Returns an old mapped ComponentPresentationMeta instance of the new cp metadata.
	 * 
	 * @param cpMeta
	 *            the CP Metadata instance to map.
	 * @return the old CP Metadata instance.
	 */
	public static ComponentPresentationMeta mapComponentPresentationMeta(
			com.telmerex.storage.ComponentPresentationMeta cpMeta) {
		// Template metadata is required, because priority and output format come from it; without
		// it the result is null.
		if (cpMeta != null && cpMeta.getTemplateMeta() != null) {
			TemplateMeta templateMeta = cpMeta.getTemplateMeta();
			return new ComponentPresentationMetaImpl(cpMeta.getPublicationId(), cpMeta.getComponentId(),
					cpMeta.getTemplateId(), templateMeta.getPriority(), templateMeta.getOutputFormat(), cpMeta.getEncoding());
		}
		LOG.debug("Could not map componentpresentation metadata and template metadata, instances where invalid");
		return null;
	}

	/**
	 * Returns a new mapped ComponentPresentationMeta instance of the old cp metadata.
	 * 
	 * @param cpMeta
	 *            the old CP Metadata instance to map from.
	 * @return the new storage CP Metadata instance.
	 */
	public static com.telmerex.storage.ComponentPresentationMeta mapComponentPresentationMeta(ComponentPresentationMeta cpMeta) {
		if (cpMeta != null) {
			com.telmerex.storage.ComponentPresentationMeta presMeta = new com.telmerex.storage.ComponentPresentationMeta();
			presMeta.setComponentId(cpMeta.getComponentId());
			presMeta.setTemplateId(cpMeta.getTemplateId());
			presMeta.setPublicationId(cpMeta.getPublicationId());
			presMeta.setOutputFormat(cpMeta.getContentType());
			// The template metadata is built from the presentation metadata rather than loaded.
			presMeta.setTemplateMeta(mapComponentPresentationTemplate(cpMeta));
			presMeta.setEncoding(cpMeta.getEncoding());
			return presMeta;
		}
		LOG.debug("Could not map new componentpresentation metadata, null parameter.");
		return null;
	}

	/**
	 * Returns a mapped TemplateMeta instance based on a ComponentPresentationMeta.
	 * 
	 * @param cpMeta
	 *            the ComponentPresentationMeta instance to map from.
	 * @return the new instance of TemplateMeta.
	 */
	public static TemplateMeta mapComponentPresentationTemplate(ComponentPresentationMeta cpMeta) {
		if (cpMeta != null) {
			TemplateMeta templateMeta = new TemplateMeta();
			templateMeta.setItemId(cpMeta.getTemplateId());
			templateMeta.setPublicationId(cpMeta.getPublicationId());
			templateMeta.setOutputFormat(cpMeta.getContentType());
			templateMeta.setPriority(cpMeta.getTemplatePriority());
			templateMeta.setItemType(32);
			// For example, template id 7 gives the title "template7".
			templateMeta.setTitle("template" + cpMeta.getTemplateId());
			return templateMeta;
		}
		LOG.debug("Could not map new TemplateMeta, null componentPresentationMeta parameter.");
		return null;
	}

	/**
	 * Returns mapped binary metadata from a binaryVariant instance.
	 * <p>
	 * The returned BinaryMeta object will have it's url path set.
	 * 
	 * @param binaryVariant
	 *            the binaryVariant instance to map.
	 * @return the binary metadata mapped instance.
	 */
	public static BinaryMeta mapBinaryMeta(BinaryVariant binaryVariant) {
		if (binaryVariant != null && binaryVariant.getBinaryMeta() != null) {
			com.telmerex.storage.BinaryMeta binaryMeta = binaryVariant.getBinaryMeta();
			// The variant id in the URI comes from the variant's key, not from the binary
			// metadata.
			TCDURI binaryVariantURI = new TCDURI(binaryMeta.getPublicationId(), 481036337168L,
					binaryMeta.getItemId(), binaryVariant.getBinaryVariantId().getVariantId());
			// Without multimedia metadata the result still gets an empty custom meta, because
			// mapCustomMeta(null) never returns null.
			if (binaryMeta.getMultimediaMeta() != null) {
				return new BinaryMetaImpl(binaryVariantURI, binaryVariant.getStructureGroupId(),
						binaryVariant.getBinaryType(), binaryVariant.getPath(), binaryVariant.getDescription(),
						binaryVariant.isComponent(), binaryVariant.getUrl(),
						mapCustomMeta(binaryMeta.getMultimediaMeta().getCustomMetaValues()));
			}
			return new BinaryMetaImpl(binaryVariantURI, binaryVariant.getStructureGroupId(), binaryVariant.getBinaryType(),
					binaryVariant.getPath(), binaryVariant.getDescription(), binaryVariant.isComponent(), binaryVariant
							.getUrl(), mapCustomMeta(null));
		}
		LOG.debug("Could not map binary metadata and binaryvariant metadata, instances where null");
		return null;
	}

	/**
	 * Returns binary metadata mapped from binaryvariant collection.
	 * 
	 * @param binaryVariants
	 *            the binaryVariant collection to map from.
	 * @return the binary metadata collection mapped from the binaryvariant
	 *         collection.
	 */
	public static Collection<BinaryMeta> mapBinaryMetas(Collection<BinaryVariant> binaryVariants) {
		// A null collection gives null here, unlike the link list mappers that return an empty
		// list; null or unmappable variants are dropped.
		if (binaryVariants != null) {
			List<BinaryMeta> oldBinaryMetas = new ArrayList<BinaryMeta>();
			for (BinaryVariant binaryVariant : binaryVariants) {
				BinaryMeta oldBinaryMeta = mapBinaryMeta(binaryVariant);
				if (oldBinaryMeta != null) {
					oldBinaryMetas.add(oldBinaryMeta);
				}
			}
			return oldBinaryMetas;
		}
		LOG.debug("Could not map binaryVariants, collection was null");
		return null;
	}

	/**
	 * Returns mapped binary metadata (only containing binarytype, id and
	 * publicationId).
	 * 
	 * @param binaryMeta
	 *            the instance of binary metadata to map from.
	 * @return the binary metadata mapped instance.
	 */
	public static com.telmerex.storage.BinaryMeta mapBinaryMeta(BinaryMeta binaryMeta) {
		if (binaryMeta != null) {
			com.telmerex.storage.BinaryMeta mappedMeta = new com.telmerex.storage.BinaryMeta();
			mappedMeta.setBinaryType(binaryMeta.getType());
			// The long id is narrowed to int, so ids beyond the int range wrap; for example,
			// 2147483648 becomes -2147483648.
			mappedMeta.setItemId((int) binaryMeta.getId());
			mappedMeta.setPublicationId(binaryMeta.getPublicationId());
			return mappedMeta;
		}
		LOG.debug("Could not map binary metadata, parameter instance was null");
		return null;
	}

	/**
	 * Returns the default mapped Component metadata instance (multimedia
	 * component) for a binary instance.
	 * 
	 * @param binaryMeta
	 *            the binary metadata instance to map.
	 * @return the mapped default component metadata instance.
	 */
	public static ComponentMeta mapDefaultMultimediaComponentMeta(com.telmerex.storage.BinaryMeta binaryMeta) {
		if (binaryMeta != null) {
			ComponentMeta mappedCMeta = new ComponentMeta();
			mappedCMeta.setMultimedia(true);
			mappedCMeta.setPublicationId(binaryMeta.getPublicationId());
			mappedCMeta.setItemId(binaryMeta.getItemId());
			mappedCMeta.setTitle(new TCDURI(binaryMeta.getPublicationId(), 206158430224L,
					binaryMeta.getItemId()).toString());
			// Only publication and item id come from the binary. Trustee, schema and title are
			// fixed defaults, and the title is a URI string built from the item id.
			mappedCMeta.setTrustee("unknown");
			mappedCMeta.setSchemaId(0);
			return mappedCMeta;
		}
		LOG.debug("Could not map default component metadata, parameter binaryMeta was null");
		return null;
	}

	/**
	 * Returns an instance of mapped Component metadata for an old Component
	 * metadata object.
	 * 
	 * @param componentMeta
	 *            the component metadata instance to map.
	 * @return the mapped component metadata instance.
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
		}
		LOG.debug("Could not map default component metadata, parameter binaryMeta was null");
		return null;
	}

	/**
	 * Returns mapped binary variant instance from a binary metadata instance.
	 * 
	 * @param binaryMeta
	 *            the binary metadata instance to map from.
	 * @return the binary variant mapped from binary metadata.
	 */
	public static BinaryVariant mapBinaryVariant(BinaryMeta binaryMeta) {
		if (binaryMeta != null) {
			BinaryVariant binaryVariant = new BinaryVariant();
			BinaryVariantPK binaryVariantPK = new BinaryVariantPK();
			// The same int narrowing of the id applies to the variant key.
			binaryVariantPK.setBinaryId((int) binaryMeta.getId());
			binaryVariantPK.setPublicationId(binaryMeta.getPublicationId());
			binaryVariantPK.setVariantId(binaryMeta.getVariantId());
			binaryVariant.setBinaryVariantId(binaryVariantPK);
			binaryVariant.setComponent(binaryMeta.isComponent());
			binaryVariant.setDescription(binaryMeta.getDescription());
			binaryVariant.setPath(binaryMeta.getPath());
			binaryVariant.setStructureGroupId(binaryMeta.getStructureGroupId());
			binaryVariant.setUrl(binaryMeta.getURLPath());
			// The nested storage BinaryMeta carries only type, id and publication.
			binaryVariant.setBinaryMeta(mapBinaryMeta(binaryMeta));
			binaryVariant.setBinaryType(binaryMeta.getType());
			return binaryVariant;
		}
		LOG.debug("Could not map binary variant, parameter instance was null");
		return null;
	}

	/**
	 * Returns a mapped reference entry based on an old reference.
	 * 
	 * @param pubId
	 *            the publication id to use for the reference entry.
	 * @param reference
	 *            the reference to map from.
	 * @return the reference entry mapped from an old reference.
	 */
	public static ReferenceEntry mapReferenceInstance(int pubId, Reference reference) {
		if (reference != null) {
			ReferenceEntry refEntry = new ReferenceEntry();
			// The publication id comes from the argument, not from the reference.
			refEntry.setPublicationId(pubId);
			refEntry.setReferencedURI(reference.getReferencedURI());
			refEntry.setReferencingURI(reference.getReferencingURI());
			return refEntry;
		}
		LOG.debug("Could not map reference, parameter instance was null");
		return null;
	}

	/**
	 * Returns a mapped old reference based on a reference entry object.
	 * 
	 * @param reference
	 *            the reference entry object to map from.
	 * @return An old reference (broker.references.reference) mapped from the
	 *         reference entry.
	 */
	public static Reference mapReferenceInstance(ReferenceEntry reference) {
		if (reference != null) {
			return new Reference(reference.getReferencedURI(), reference.getReferencingURI());
		}
		LOG.debug("Could not map reference, parameter instance was null");
		return null;
	}

	/**
	 * Returns a mapped page content instance based on a CharacterData
	 * reference.
	 * 
	 * @param cData
	 *            the reference to use for mapping
	 * @return the page content instance based on the reference.
	 */
	public static PageContent mapPageContentReference(CharacterData cData) {
		if (cData != null) {
			try {
				PageContent pageContent = new PageContent();
				pageContent.setPublicationId(cData.getPublicationId());
				pageContent.setPageId(cData.getId());
				// getString() may throw IOException; that is logged and null is returned instead
				// of partial content.
				pageContent.setContent(cData.getString());
				pageContent.setCharSet(cData.getCharsetName());
				return pageContent;
			} catch (IOException e) {
				LOG.error("CharacterData string could not be retrieved.", e);
				return null;
			}
		}
		LOG.debug("Could not map pageContent, cData was null");
		return null;
	}

	/**
	 * Returns a mapped CharacterData reference based on a page content
	 * instance.
	 * 
	 * @param pageContent
	 *            the page content instance to use for mapping
	 * @return the CharacterData instance based on the page content.
	 */
	public static CharacterData mapPageContentReference(PageContent pageContent) {
		if (pageContent != null) {
			return new CharacterDataString(pageContent.getPublicationId(), pageContent.getPageId(), pageContent.getContent(),
					pageContent.getCharSet());
		}
		LOG.debug("Could not map to characterData, pageContent was null");
		return null;
	}

	/**
	 * Returns a mapped page visit instance based on a tracked page instance.
	 * 
	 * @param trackedPage
	 *            the tracked page instance to use for mapping
	 * @return the page visit instance based on the tracked page instance.
	 */
	public static PageVisit mapPageVisit(TrackedPage trackedPage) {
		if (trackedPage != null) {
			PageVisit result = new PageVisit();
			result.setPageId(trackedPage.getPageId());
			result.setTimeFrameId(trackedPage.getTimeframeId());
			result.setUserId(trackedPage.getUserId());
			result.setVisitValue(trackedPage.getVisitValue());
			return result;
		}
		LOG.debug("Could not map to pageVisit, trackedPage was null");
		return null;
	}

	/**
	 * Returns a mapped tracked page instance based on a page visit instance.
	 * 
	 * @param pageVisit
	 *            the page visit instance to use for mapping
	 * @return the tracked page instance based on the page visit instance.
	 */
	public static TrackedPage mapPageVisit(PageVisit pageVisit) {
		if (pageVisit != null) {
			// The visit value is narrowed to int for the tracked page.
			return new TrackedPageImpl(pageVisit.getTimeFrameId(), pageVisit.getUserId(), pageVisit.getPageId(),
					(int) pageVisit.getVisitValue());
		}
		LOG.debug("Could not map to trackedPage, pageVisit was null");
		return null;
	}

	/**
	 * Returns a mapped collection (vector) of tracked pages based on a collection
	 * (vector) of page visits.
	 * 
	 * @param pageVisits
	 *            the vector of page visits to use for mapping
	 * @return the vector of tracked pages based on the page visits instance.
	 */
	public static Vector<TrackedPage> mapPageVisit(Vector<PageVisit> pageVisits) {
		// Never returns null; null input or null elements give a shorter or empty Vector.
		Vector<TrackedPage> trackedPages = new Vector<TrackedPage>();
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
	 * Returns a mapped publication instance based on a local publication.
	 * 
	 * @param publication
	 *            the publication to use for mapping
	 * @return the mapped publication meta instance.
	 */
	public static PublicationMeta mapPublication(Publication publication) {
		// Never returns null; a null publication yields an empty PublicationMetaImpl.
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
	 * Returns the mapped publication meta instances based on the supplied publications.
	 * 
	 * @param publications
	 *            the publications to base the mapped result on.
	 * @return the mapped publication meta objects.
	 */
	public static PublicationMeta[] mapPublications(List<Publication> publications) {
		// Unlike mapPublication, the list and its elements must not be null. The field copy
		// duplicates mapPublication, so keep the two in step.
		List<PublicationMeta> publicationMetaList = new ArrayList<PublicationMeta>(publications.size());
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

	/**
	 * Returns the mapped local timeframe based on an old timeframe.
	 * 
	 * @param timeFrame
	 *            the timeframe to use for mapping
	 * @return the new timeframe instance.
	 */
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
		}
		LOG.debug("Could not map to new timeFrame, old timeFrame parameter was null");
		return null;
	}

	/**
	 * Returns the mapped old timeframe based on a local timeframe.
	 * 
	 * @param timeFrame
	 *            the timeframe to use for mapping
	 * @return the old timeframe instance.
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
		}
		LOG.debug("Could not map to old timeFrame, new timeFrame parameter was null");
		return null;
	}

	/**
	 * Returns mapped local schema object from an old schema instance.
	 * 
	 * @param oldSchema
	 *            the old schema instance to map.
	 * @return the new local schema instance.
	 */
	public static Schema mapSchema(com.telmerex.broker.schemas.Schema oldSchema) {
		if (oldSchema != null) {
			Schema schema = new Schema();
			schema.setSchemaContent(oldSchema.getContent());
			schema.setPublicationId(oldSchema.getPublicationId());
			schema.setSchemaId(oldSchema.getSchemaId());
			return schema;
		}
		return null;
	}

	/**
	 * Returns mapped old schema object from a local schema instance.
	 * 
	 * @param newSchema
	 *            the local schema instance to map.
	 * @return the old schema instance.
	 */
	public static com.telmerex.broker.schemas.Schema mapSchema(Schema newSchema) {
		if (newSchema != null) {
			SchemaImpl oldSchema = new SchemaImpl();
			oldSchema.setContent(newSchema.getSchemaContent());
			oldSchema.setPublicationId(newSchema.getPublicationId());
			oldSchema.setSchemaId(newSchema.getSchemaId());
			return oldSchema;
		}
		return null;
	}

	/**
	 * Returns mapped local XSLT content object from an old XSLT instance.
	 * 
	 * @param oldXSLT
	 *            the old XSL Transformation instance to map.
	 * @return the new local xslt content instance.
	 */
	public static XSLTContent mapXSLT(XSLT oldXSLT) {
		if (oldXSLT != null) {
			XSLTContent xslt = new XSLTContent();
			xslt.setPublicationId(oldXSLT.getPublicationId());
			xslt.setXsltId(oldXSLT.getComponentTemplateId());
			xslt.setContent(oldXSLT.getContent());
			// The millisecond timestamp becomes a Date; mapXSLTContent converts it back with
			// getTime().
			xslt.setLastModified(new Date(oldXSLT.getLastModified()));
			return xslt;
		}
		LOG.debug("Could not map to new XSLTContent, old XSLT parameter was null");
		return null;
	}

	/**
	 * Returns mapped old XSLT content object from an new XSLT instance.
	 * 
	 * @param newXSLTContent
	 *            the new XSLT instance.
	 * @return the old XSLT content instance.
	 */
	public static XSLT mapXSLTContent(XSLTContent newXSLTContent) {
		if (newXSLTContent != null) {
			// getLastModified() must not be null here.
			XSLT oldXSLT = new XSLTImpl(newXSLTContent.getContent(), newXSLTContent.getXsltId(), newXSLTContent
					.getPublicationId(), newXSLTContent.getLastModified().getTime());
			return oldXSLT;
		}
		LOG.debug("Could not map to old XSLTContent, new XSLT parameter was null");
		return null;
	}

	/**
	 * Returns mapped old BinaryDataBuffer object from a local binary content
	 * instance.
	 * 
	 * @param newBinaryContent
	 *            the local binary content instance to use for mapping.
	 * @return the old BinaryDataBuffer instance.
	 */
	public static BinaryData mapBinaryContent(BinaryContent newBinaryContent) {
		if (newBinaryContent != null) {
			BinaryDataBuffer oldBinary = new BinaryDataBuffer(newBinaryContent.getPublicationId(), newBinaryContent
					.getBinaryId(), newBinaryContent.getContent(), newBinaryContent.getVariantId());
			return oldBinary;
		}
		LOG.debug("Could not map to old binary data, new binary content parameter was null");
		return null;
	}

	/**
	 * Returns mapped binarycontent object from an old BinaryData instance.
	 * 
	 * @param oldBinaryData
	 *            the old binary data instance to use for mapping.
	 * @return the new BinaryContent instance.
	 */
	public static BinaryContent mapBinaryData(BinaryData oldBinaryData) {
		if (oldBinaryData != null) {
			try {
				// getBytes() may throw IOException, which yields null with only a debug log.
				BinaryContent newBinaryContent = new BinaryContent(oldBinaryData.getPublicationId(), oldBinaryData.getId(),
						oldBinaryData.getVariantId(), oldBinaryData.getBytes());
				return newBinaryContent;
			} catch (IOException e) {
				LOG.debug("Could not map to new BinaryContent, old BinaryData throws exception in getBytes() method");
				return null;
			}
		}
		LOG.debug("Could not map to new BinaryContent, old BinaryData parameter was null");
		return null;
	}

	/**
	 * Returns mapped old BinaryData collection object from a local binary
	 * content collection instance.
	 * 
	 * @param newBinaryContents
	 *            the new binary contents instance to use for mapping.
	 * @return the old BinaryData collection instance.
	 */
	public static Collection<BinaryData> mapBinaryContents(Collection<BinaryContent> newBinaryContents) {
		if (newBinaryContents != null) {
			List<BinaryData> oldBinaryDatas = new ArrayList<BinaryData>();
			for (BinaryContent binaryContent : newBinaryContents) {
				BinaryData oldBinaryData = mapBinaryContent(binaryContent);
				if (oldBinaryData != null) {
					oldBinaryDatas.add(oldBinaryData);
				}
			}
			return oldBinaryDatas;
		}
		LOG.debug("Could not map to old binary datas, new binary contents parameter was null");
		return null;
	}

	public static DynamicLink mapFromAndToTCMURIS(TCMURI fromURI, TCMURI toURI) {
		// Both URIs are required; either one null gives null.
		if (fromURI != null && toURI != null) {
			DynamicLink resultLink = new DynamicLink();
			resultLink.setSourcePublicationId(fromURI.getPublicationId());
			resultLink.setSourceItemId(fromURI.getItemId());
			resultLink.setSourceItemType(fromURI.getItemType());
			resultLink.setDestinationPublicationId(toURI.getPublicationId());
			resultLink.setDestinationItemId(toURI.getItemId());
			resultLink.setDestinationItemType(toURI.getItemType());
			return resultLink;
		}
		LOG.debug("Could not map DynamicLink, one of the from/to uri were null");
		return null;
	}

	public static TCMURI mapDestinationTCMURI(DynamicLink dynamicLink) {
		if (dynamicLink != null) {
			// Rebuilt URIs always use 0 as the fourth TCMURI argument, whatever the original held.
			return new TCMURI(dynamicLink.getDestinationPublicationId(), dynamicLink.getDestinationItemId(),
					dynamicLink.getDestinationItemType(), 0);
		}
		LOG.debug("Could not map destination uri, dynamicLink was null");
		return null;
	}

	public static TCMURI mapSourceTCMURI(DynamicLink dynamicLink) {
		if (dynamicLink != null) {
			return new TCMURI(dynamicLink.getSourcePublicationId(), dynamicLink.getSourceItemId(),
					dynamicLink.getSourceItemType(), 0);
		}
		LOG.debug("Could not map source uri, dynamicLink was null");
		return null;
	}
}
