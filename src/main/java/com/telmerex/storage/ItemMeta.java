/*
 * Base mapping for item metadata. It holds the identity, title, versions and dates of one
 * published item and, in child rows, its custom metadata values and the keywords it is classified
 * with. Publication id and item id are packed into one long column that serves as the id, and
 * subclasses add their own tables joined on it. The constructor copies a broker item, then turns
 * its categories and custom metadata into child entities, each stamped with this item's ids and
 * pointing back to it. The size estimate counts only collections that are already loaded.
 */
package com.telmerex.storage;

import com.telmerex.broker.querying.MetadataType;
import com.telmerex.meta.Category;
import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.Item;
import com.telmerex.meta.NameValuePair;
import com.telmerex.storage.entities.ItemMetaEntity;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.util.ObjectSize;
import com.telmerex.util.TCMURI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.Hibernate;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Metadata of a published item: the ITEMS table, root of the joined hierarchy of
 * component, page, template and keyword metadata. Its custom metadata and the keywords
 * it is classified with are kept in CUSTOM_META and RELATED_KEYWORDS.
 */
@Entity
@Table(name = "ITEMS")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class ItemMeta extends BaseEntityImpl implements ItemMetaEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Pattern used to turn a Date into text when its metadata type is not DATE.
     */
    private static final String CUSTOM_META_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Defaults to 1 and is not set by the constructor, so items built from broker objects keep
     * namespace 1 unless it is set later.
     */
    private int namespaceId = 1;

    private int publicationId;

    private int itemId;

    private int itemType;

    private String title;

    private String trustee;

    private String itemSelector;

    private Integer majorVersion = 0;

    private Integer minorVersion = 0;

    /** -1 while the owning publication is not known. */
    private Integer owningPublication = -1;

    private Date creationDate;

    private Date modificationDate;

    private Date initialPublishDate;

    private Date lastPublishDate;

    /**
     * Both lists start empty so a new item has no null collections. The setters below replace
     * these lists; they never add to them.
     */
    private List<CustomMetaValue> customMetaValues = new ArrayList<>();

    private List<RelatedKeyword> relatedKeywords = new ArrayList<>();

    protected ItemMeta() {
    }

    /**
     * Creates the metadata of an item from its broker form.
     *
     * @param meta       the item
     * @param customMeta its custom metadata, may be null
     * @param itemType   the item type (16 component, 32 template, 64 page, 1024 keyword)
     */
    public ItemMeta(Item meta, CustomMeta customMeta, int itemType) {
        // The ids and type are assigned before the keyword and custom metadata conversion below,
        // because those helpers copy publicationId, itemId and itemType into each child.
        // Reordering would stamp the children with zeros.
        this.itemType = itemType;
        this.itemId = meta.getId();
        this.publicationId = meta.getPublicationId();
        this.title = meta.getTitle();
        this.majorVersion = meta.getMajorVersion();
        this.minorVersion = meta.getMinorVersion();
        this.owningPublication = meta.getOwningPublicationId();
        this.creationDate = meta.getCreationDate();
        this.modificationDate = meta.getModificationDate();
        this.initialPublishDate = meta.getInitialPublicationDate();
        this.lastPublishDate = meta.getLastPublicationDate();
        setRelatedKeywords(meta.getCategories());
        // With no custom metadata, the list stays the empty one from the field initializer.
        if (customMeta != null) {
            setCustomMeta(customMeta);
        }
    }

    /**
     * The ITEMS_KEY: made of the publication id and the item id, which identify an item.
     */
    @Id
    @Column(name = "ITEMS_KEY", updatable = false)
    public Long getId() {
        // Publication id fills the high 32 bits and item id the low 32; the mask stops a negative
        // item id from sign-extending over the high bits. For example, publication 5 and item 42
        // give 5 << 32 = 21474836480, plus 42, which is 21474836522. Item -1 with publication 5
        // gives 21474836480 + 4294967295 = 25769803775, and setId restores both values.
        return ((long) publicationId << 32) | (itemId & 0xFFFFFFFFL);
    }

    public void setId(Long id) {
        // The arithmetic shift recovers the high half, even for a negative publication id, and
        // intValue keeps the low 32 bits as the item id. The id must not be null, because it is
        // unboxed.
        this.publicationId = (int) (id >> 32);
        this.itemId = id.intValue();
    }

    @Override
    @Transient
    public Object getPK() {
        return getId();
    }

    @Override
    @Column(name = "NAMESPACE_ID", nullable = false)
    public int getNamespaceId() {
        return namespaceId;
    }

    @Override
    public void setNamespaceId(int namespaceId) {
        this.namespaceId = namespaceId;
    }

    @Override
    @Column(name = "PUBLICATION_ID", nullable = false)
    public int getPublicationId() {
        return publicationId;
    }

    @Override
    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    @Override
    @Column(name = "ITEM_REFERENCE_ID", nullable = false)
    public int getItemId() {
        return itemId;
    }

    @Override
    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    @Override
    @Column(name = "ITEM_TYPE", nullable = false)
    public int getItemType() {
        return itemType;
    }

    @Override
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    @Override
    @Column(name = "TITLE")
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    @Column(name = "TRUSTEE")
    public String getTrustee() {
        return trustee;
    }

    @Override
    public void setTrustee(String trustee) {
        this.trustee = trustee;
    }

    @Override
    @Column(name = "ITEM_SELECTOR")
    public String getItemSelector() {
        return itemSelector;
    }

    @Override
    public void setItemSelector(String itemSelector) {
        this.itemSelector = itemSelector;
    }

    @Override
    @Column(name = "MAJOR_VERSION")
    public Integer getMajorVersion() {
        return majorVersion;
    }

    @Override
    public void setMajorVersion(Integer majorVersion) {
        this.majorVersion = majorVersion;
    }

    @Override
    @Column(name = "MINOR_VERSION")
    public Integer getMinorVersion() {
        return minorVersion;
    }

    @Override
    public void setMinorVersion(Integer minorVersion) {
        this.minorVersion = minorVersion;
    }

    @Override
    @Column(name = "OWNING_PUBLICATION")
    public Integer getOwningPublication() {
        return owningPublication;
    }

    @Override
    public void setOwningPublication(Integer owningPublication) {
        this.owningPublication = owningPublication;
    }

    @Override
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATION_DATE")
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "MODIFICATION_DATE")
    public Date getModificationDate() {
        return modificationDate;
    }

    @Override
    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    @Override
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "INITIAL_PUBLISH_DATE")
    public Date getInitialPublishDate() {
        return initialPublishDate;
    }

    @Override
    public void setInitialPublishDate(Date initialPublishDate) {
        this.initialPublishDate = initialPublishDate;
    }

    @Override
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LAST_PUBLISHED_DATE")
    public Date getLastPublishDate() {
        return lastPublishDate;
    }

    @Override
    public void setLastPublishDate(Date lastPublishDate) {
        this.lastPublishDate = lastPublishDate;
    }

    /**
     * The custom metadata values of the item, stored with it.
     */
    @Override
    @OneToMany(mappedBy = "relatedItem", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    public List<CustomMetaValue> getCustomMetaValues() {
        // Fetched together with the item, but by a separate select rather than a join. Cascade ALL
        // means saving or deleting the item does the same to these values.
        return customMetaValues;
    }

    @Override
    public void setCustomMetaValues(List<CustomMetaValue> customMetaValues) {
        this.customMetaValues = customMetaValues;
    }

    /**
     * The keywords the item is classified with, stored with it; the DAOs load them on demand.
     */
    @Override
    @OneToMany(mappedBy = "relatedItem", cascade = CascadeType.ALL)
    public List<RelatedKeyword> getRelatedKeywords() {
        // Lazy by the OneToMany default, so reading it outside an open session can fail on an
        // unloaded collection. Cascade ALL saves and deletes the keywords with the item.
        return relatedKeywords;
    }

    @Override
    public void setRelatedKeywords(List<RelatedKeyword> relatedKeywords) {
        this.relatedKeywords = relatedKeywords;
    }

    /**
     * Replaces the related keywords by the keywords of the given categories.
     *
     * @param categories the categories, may be null
     */
    @Override
    public void setRelatedKeywords(Category[] categories) {
        // Builds one RelatedKeyword per keyword of each category. A null array or null category is
        // skipped, so the result can be empty but is never null. The new list replaces the old one
        // rather than being merged into it.
        List<RelatedKeyword> keywords = new ArrayList<>();
        if (categories != null) {
            for (Category category : categories) {
                if (category != null) {
                    for (Keyword keyword : category.getKeywordList()) {
                        keywords.add(toRelatedKeyword(category.getName(), keyword));
                    }
                }
            }
        }
        this.relatedKeywords = keywords;
    }

    /**
     * Replaces the custom metadata values by the name/values of the given custom metadata.
     *
     * @param customMeta the custom metadata, may be null
     */
    @Override
    public void setCustomMeta(CustomMeta customMeta) {
        // Each non-null value of each name/value pair becomes one CustomMetaValue row carrying the
        // pair's name. For example, a pair named size with values 10, null and 12 yields two rows.
        // Pairs with no value list are skipped, and the new list replaces the old one.
        List<CustomMetaValue> values = new ArrayList<>();
        if (customMeta != null && customMeta.getNameValues() != null) {
            for (NameValuePair nameValue : customMeta.getNameValues().values()) {
                List<Object> nameValues = nameValue.getMultipleValues();
                if (nameValues == null) {
                    continue;
                }
                for (Object value : nameValues) {
                    if (value != null) {
                        values.add(toCustomMetaValue(nameValue.getName(), nameValue.getMetadataType(), value));
                    }
                }
            }
        }
        this.customMetaValues = values;
    }

    private CustomMetaValue toCustomMetaValue(String keyName, MetadataType type, Object value) {
        CustomMetaValue metaValue;
        // The checks run in order. A DATE-typed Date is stored as a date, a FLOAT-typed Number as
        // a float (narrowed, so a double can lose precision), any other Date as formatted text,
        // and everything else via String.valueOf. So a FLOAT pair holding the text 3.5 is stored
        // as the string 3.5, not as a number.
        if (type == MetadataType.DATE && value instanceof Date) {
            metaValue = new CustomMetaValue((Date) value);
        } else if (type == MetadataType.FLOAT && value instanceof Number) {
            metaValue = new CustomMetaValue(((Number) value).floatValue());
        } else if (value instanceof Date) {
            // A new formatter is made on each call, so none is shared between threads, since
            // SimpleDateFormat keeps internal state. It uses the JVM's default time zone.
            metaValue = new CustomMetaValue(new SimpleDateFormat(CUSTOM_META_DATE_FORMAT).format((Date) value));
        } else {
            metaValue = new CustomMetaValue(String.valueOf(value));
        }
        // Every value carries this item's ids and type and a back reference; the mappedBy relation
        // is owned by the child, so the link is written from that back reference.
        metaValue.setKeyName(keyName);
        metaValue.setPublicationId(publicationId);
        metaValue.setItemId(itemId);
        metaValue.setItemType(itemType);
        metaValue.setRelatedItem(this);
        return metaValue;
    }

    private RelatedKeyword toRelatedKeyword(String categoryName, Keyword keyword) {
        RelatedKeyword relatedKeyword = new RelatedKeyword();
        relatedKeyword.setPublicationId(publicationId);
        relatedKeyword.setItemId(itemId);
        relatedKeyword.setCategoryName(categoryName);
        relatedKeyword.setKeywordName(keyword.getKeywordName());
        // Keyword and taxonomy ids come from the item-id part of their URIs, and the facet type
        // comes from the keyword URI's item type. A missing or unparseable URI gives -1 for that
        // field.
        relatedKeyword.setKeywordId(itemIdOf(keyword.getKeywordURI()));
        relatedKeyword.setTaxonomyId(itemIdOf(keyword.getTaxonomyURI()));
        relatedKeyword.setTaxFacetType(itemTypeOf(keyword.getKeywordURI()));
        relatedKeyword.setRelatedItem(this);
        return relatedKeyword;
    }

    private static int itemIdOf(String uri) {
        TCMURI tcmUri = parse(uri);
        return tcmUri == null ? -1 : tcmUri.getItemId();
    }

    private static int itemTypeOf(String uri) {
        TCMURI tcmUri = parse(uri);
        return tcmUri == null ? -1 : tcmUri.getItemType();
    }

    private static TCMURI parse(String uri) {
        try {
            // Null URIs, empty URIs and parse failures all return null, so one bad URI yields -1
            // values instead of aborting the whole conversion.
            return uri == null || uri.isEmpty() ? null : new TCMURI(uri);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Estimates the size without loading collections that were not fetched.
     */
    @Override
    @Transient
    public int getObjectSize() {
        int size = 96 + ObjectSize.sizeofString(title) + ObjectSize.sizeofString(trustee)
                + ObjectSize.sizeofString(itemSelector);
        size += sizeOfLoaded(customMetaValues) + sizeOfLoaded(relatedKeywords);
        return size;
    }

    /**
     * The size of a collection of entities, or 0 if it was not loaded.
     */
    protected static int sizeOfLoaded(Collection<? extends BaseEntity> entities) {
        int size = 0;
        // Hibernate.isInitialized is true for ordinary collections and for loaded persistent ones,
        // so an unloaded lazy collection counts 0 instead of being fetched. Null entries also
        // count 0.
        if (entities != null && Hibernate.isInitialized(entities)) {
            for (BaseEntity entity : entities) {
                size += entity == null ? 0 : entity.getObjectSize();
            }
        }
        return size;
    }
}
