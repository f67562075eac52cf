package com.telmerex.storage;

import com.telmerex.broker.querying.MetadataType;
import com.telmerex.util.ObjectSize;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * Representing a CustomMetaValue in Persistence.
 */
@Entity
@Table(name = "CUSTOM_META")
public class CustomMetaValue extends BaseEntity {

  /**
   * These codes are what the KEY_TYPE column stores. Changing them changes how existing rows are
   * read.
   */
  private static final int KEY_TYPE_FLOAT = 3;
  private static final int KEY_TYPE_DATE = 2;
  private static final int KEY_TYPE_STRING = 1;

  /**
   * The Custom Meta Value ID.
   */
  private int customMetaValueId;

  /**
   * The Publication ID.
   */
  private int publicationId;

  /**
   * The Item ID.
   */
  private int itemId;

  /**
   * The AVTField name.
   */
  private String keyName;

  /**
   * The Item Type.
   */
  private int itemType;

  /**
   * The item related to this {@link CustomMetaValue}.
   */
  private ItemMeta relatedItem;

  private String stringValue;

  private Float floatValue;
  private Date dateValue;

  /**
   * The Content type of the field.
   */
  private int keyType;

  public CustomMetaValue() {
    super();
  }

  public CustomMetaValue(String val) {
    super();
    this.stringValue = val;
    // Each typed constructor sets the key type matching the value it stores. The other value
    // fields stay null.
    this.keyType = KEY_TYPE_STRING;
  }

  public CustomMetaValue(Float val) {
    super();
    this.floatValue = val;
    this.keyType = KEY_TYPE_FLOAT;
  }

  public CustomMetaValue(Date val) {
    super();
    this.dateValue = val;
    this.keyType = KEY_TYPE_DATE;
  }

  /**
   * Gets the ID identifying the Custom Meta Value.
   *
   * @return the customMetaValueId.
   */
  @Id
  @Column(name = "CUSTOM_META_VALUE_ID")
  @SequenceGenerator(name = "SEQ_CUSTOM_META_VALUE", sequenceName = "SEQ_CUSTOM_META_VALUE")
  @GeneratedValue(generator = "SEQ_CUSTOM_META_VALUE")
  public int getCustomMetaValueId() {
    // On persist the id is taken from the SEQ_CUSTOM_META_VALUE sequence. Until then it reads 0.
    return customMetaValueId;
  }

  /**
   * Sets the ID identifying the Custom Meta Value.
   *
   * @param customMetaValueId the customMetaValueId to set.
   */
  public void setCustomMetaValueId(int customMetaValueId) {
    this.customMetaValueId = customMetaValueId;
  }

  /**
   * Gets the ID identifying the Publication.
   *
   * @return the publicationId.
   */
  @Column(name = "PUBLICATION_ID")
  public int getPublicationId() {
    return publicationId;
  }

  /**
   * Sets the ID identifying the Publication.
   *
   * @param publicationId the publicationId to set.
   */
  public void setPublicationId(int publicationId) {
    this.publicationId = publicationId;
  }

  /**
   * Gets the ID identifying the Item.
   *
   * @return the itemId.
   */
  @Column(name = "ITEM_ID")
  public int getItemId() {
    return itemId;
  }

  /**
   * Sets the ID identifying the Item.
   *
   * @param itemId the itemId to set.
   */
  public void setItemId(int itemId) {
    this.itemId = itemId;
  }

  /**
   * The AVT Field Name.
   *
   * @return the keyName.
   */
  @Column(name = "KEY_NAME")
  public String getKeyName() {
    return keyName;
  }

  /**
   * Sets the AVT Field Name.
   *
   * @param keyName the keyName to set.
   */
  public void setKeyName(String keyName) {
    this.keyName = keyName;
  }

  /**
   * Gets the Item Type.
   *
   * @return the itemType.
   */
  @Column(name = "ITEM_TYPE")
  public int getItemType() {
    return itemType;
  }

  /**
   * Sets the Item Type.
   *
   * @param itemType the itemType to set.
   */
  public void setItemType(int itemType) {
    this.itemType = itemType;
  }

  /**
   * Gets key type: Any of String, Float or Date.
   *
   * @return the keyType.
   */
  @Column(name = "KEY_TYPE")
  public int getKeyType() {
    return keyType;
  }

  /**
   * Sets key type. Any of String, Float or Date.
   *
   * @param keyType the keyType to set.
   */
  public void setKeyType(int keyType) {
    // This does not clear or convert the value fields. The key type alone decides which field
    // getValue and toString read.
    this.keyType = keyType;
  }

  /**
   * Gets the key string value.
   *
   * @return the value.
   */
  @Column(name = "KEY_STRING_VALUE")
  public String getStringValue() {
    return stringValue;
  }

  /**
   * Sets the key string value.
   *
   * @param value the value to set.
   */
  public void setStringValue(String value) {
    this.stringValue = value;
  }

  /**
   * Gets the key float value.
   *
   * @return the value.
   */
  @Column(name = "KEY_FLOAT_VALUE")
  public Float getFloatValue() {
    return floatValue;
  }

  /**
   * Sets the key float value.
   *
   * @param value the value to set.
   */
  public void setFloatValue(Float value) {
    this.floatValue = value;
  }

  /**
   * Gets the key date value.
   *
   * @return the value.
   */
  @Column(name = "KEY_DATE_VALUE")
  @Temporal(TemporalType.TIMESTAMP)
  public Date getDateValue() {
    return dateValue;
  }

  /**
   * Sets the key date value.
   *
   * @param value the value to set.
   */
  public void setDateValue(Date value) {
    this.dateValue = value;
  }

  @Transient
  public MetadataType getMetadataType() {
    // An unknown key type reports STRING here, while getValue returns null and toString returns ""
    // for it.
    if (this.isKeyTypeFloat()) {
      return MetadataType.FLOAT;
    } else if (this.isKeyTypeDate()) {
      return MetadataType.DATE;
    }
    return MetadataType.STRING;
  }

  /**
   * The item related to this {@link CustomMetaValue}.
   *
   * @return the relatedItem
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumns({@JoinColumn(name = "ITEM_ID", referencedColumnName = "ITEM_REFERENCE_ID", insertable = false, updatable = false), @JoinColumn(name = "PUBLICATION_ID", referencedColumnName = "PUBLICATION_ID", insertable = false, updatable = false)})
  public ItemMeta getRelatedItem() {
    // ITEM_ID and PUBLICATION_ID are already mapped by itemId and publicationId. The join is
    // read-only, so those fields, not relatedItem, decide what is stored.
    return relatedItem;
  }

  /**
   * Sets the item related to this {@link CustomMetaValue}.
   *
   * @param relatedItem the related Item.
   */
  public void setRelatedItem(ItemMeta relatedItem) {
    this.relatedItem = relatedItem;
  }

  @Override
  @Transient
  public int getObjectSize() {
    // Fixed 20 and 28 plus the string and float sizes. dateValue is not counted.
    return 20 + ObjectSize.sizeofString(stringValue) + 28 + ObjectSize.sizeof(floatValue);
  }

  @Override
  @Transient
  public Object getPK() {
    // The int id is boxed here, so an unsaved value gives 0.
    return this.getCustomMetaValueId();
  }

  @Transient
  public Object getValue() {
    if (this.isKeyTypeFloat()) {
      return this.floatValue;
    }
    if (this.isKeyTypeDate()) {
      return this.dateValue;
    }
    if (this.isKeyTypeString()) {
      return this.stringValue;
    }
    return null;
  }

  @Override
  public String toString() {
    if (this.isKeyTypeFloat()) {
      // These branches assume the field matching keyType is set. A null float or date value here
      // throws NullPointerException.
      return this.floatValue.toString();
    }
    if (this.isKeyTypeDate()) {
      return this.dateValue.toString();
    }
    if (this.isKeyTypeString()) {
      return this.stringValue;
    }
    return "";
  }

  @Transient
  private boolean isKeyTypeString() {
    return this.keyType == KEY_TYPE_STRING;
  }

  @Transient
  private boolean isKeyTypeDate() {
    return this.keyType == KEY_TYPE_DATE;
  }

  @Transient
  private boolean isKeyTypeFloat() {
    return this.keyType == KEY_TYPE_FLOAT;
  }
}
