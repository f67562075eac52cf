package com.telmerex.storage;

import com.telmerex.util.ObjectSize;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Represents a variant for a {@link BinaryMeta}.
 */
@Entity
@Table(name = "BINARYVARIANTS")
public class BinaryVariant extends BaseEntity {

  /**
   * The Binary Meta this variant is for.
   */
  private BinaryMeta binaryMeta;

  /**
   * The Binary Variant ID.
   */
  private BinaryVariantPK binaryVariantId;

  /**
   * The Description of the binary variant.
   */
  private String description;

  /**
   * The Path of the binary variant.
   */
  private String path;

  /**
   * The URL of the binary variant.
   */
  private String url;

  /**
   * Whether the variant is for a Component Binary.
   */
  private boolean isComponent;

  private String structureGroupId;

  /**
   * binaryType is persisted to TYPE but is not counted in getObjectSize or printed by toString.
   */
  private String binaryType;

  /**
   * Gets the binary meta.
   *
   * @return the binaryMeta
   */
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumns({@JoinColumn(name = "BINARY_ID", referencedColumnName = "ITEM_REFERENCE_ID", insertable = false, updatable = false), @JoinColumn(name = "PUBLICATION_ID", referencedColumnName = "PUBLICATION_ID", insertable = false, updatable = false)})
  public BinaryMeta getBinaryMeta() {
    // The join columns are read-only here, so setting binaryMeta never writes BINARY_ID or
    // PUBLICATION_ID. The eager fetch loads the meta with every variant.
    return binaryMeta;
  }

  /**
   * Sets the binary meta.
   *
   * @param binaryMeta the binaryMeta to set
   */
  public void setBinaryMeta(BinaryMeta binaryMeta) {
    this.binaryMeta = binaryMeta;
  }

  /**
   * Gets the binary variant id.
   *
   * @return the binaryVariantId
   */
  @Id
  public BinaryVariantPK getBinaryVariantId() {
    return binaryVariantId;
  }

  /**
   * Sets the binary variant id.
   *
   * @param binaryVariantId the binaryVariantId to set
   */
  public void setBinaryVariantId(BinaryVariantPK binaryVariantId) {
    this.binaryVariantId = binaryVariantId;
  }

  /**
   * Gets the description.
   *
   * @return the description
   */
  @Column(name = "DESCRIPTION")
  public String getDescription() {
    return description;
  }

  /**
   * Sets the description.
   *
   * @param description the description to set
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Gets the path.
   *
   * @return the path
   */
  @Column(name = "PATH")
  public String getPath() {
    return path;
  }

  /**
   * Sets the path.
   *
   * @param path the path to set
   */
  public void setPath(String path) {
    this.path = path;
  }

  /**
   * Gets the url.
   *
   * @return the url
   */
  @Column(name = "URL")
  public String getUrl() {
    return url;
  }

  /**
   * Sets the url.
   *
   * @param url the url to set
   */
  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * Gets the isComponent.
   *
   * @return the isComponent
   */
  @Column(name = "IS_COMPONENT")
  public boolean isComponent() {
    return isComponent;
  }

  /**
   * Sets the isComponent.
   *
   * @param isComponent the isComponent to set
   */
  public void setComponent(boolean isComponent) {
    this.isComponent = isComponent;
  }

  @Column(name = "TYPE")
  public String getBinaryType() {
    return binaryType;
  }

  public void setBinaryType(String binaryType) {
    this.binaryType = binaryType;
  }

  @Override
  @Transient
  public Object getPK() {
    return binaryVariantId;
  }

  /**
   * The structure group id to which the Binary Meta belongs.
   *
   * @return the structure group id
   */
  @Transient
  public String getStructureGroupId() {
    return structureGroupId;
  }

  /**
   * Sets the structure group id.
   *
   * @param structureGroupId the structure group id.
   */
  public void setStructureGroupId(String structureGroupId) {
    this.structureGroupId = structureGroupId;
  }

  /**
   * Convenience method to get the Publication Id from the binary variant id.
   *
   * @return the publication id.
   */
  @Transient
  public int getPublicationId() {
    // This and the next two getters require binaryVariantId to be set. Otherwise they throw
    // NullPointerException.
    return binaryVariantId.getPublicationId();
  }

  /**
   * Convenience method to get the Binary Id from the binary variant id.
   *
   * @return the binary id.
   */
  @Transient
  public int getBinaryId() {
    return binaryVariantId.getBinaryId();
  }

  /**
   * Convenience method to get the Variant Id from the binary variant id.
   *
   * @return the variant id.
   */
  @Transient
  public String getVariantId() {
    return binaryVariantId.getVariantId();
  }

  @Override
  public String toString() {
    // binaryMeta is printed through its own toString, so the output includes the whole meta.
    return String.format("BinaryVariant{binaryMeta=%s, binaryVariantId=%s, description='%s', path='%s', url='%s', isComponent=%s, structureGroupId='%s'}", binaryMeta, binaryVariantId, description, path, url, isComponent, structureGroupId);
  }

  @Override
  @Transient
  public int getObjectSize() {
    // The four string sizes plus a fixed 8. binaryMeta and binaryType are not counted.
    return ObjectSize.sizeofString(description) + ObjectSize.sizeofString(path) + ObjectSize.sizeofString(url) + ObjectSize.sizeofString(structureGroupId) + 8;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    BinaryVariant that = (BinaryVariant) o;

    // Equality and hashCode use only the id, so two variants with the same id are equal whatever
    // their other fields hold. The id must be set before equals or hashCode is called.
    if (!binaryVariantId.equals(that.binaryVariantId)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return binaryVariantId.hashCode();
  }
}
