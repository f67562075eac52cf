package com.telmerex.taxonomies.entities;

import com.telmerex.meta.CustomMeta;

import java.util.List;

/**
 * A keyword node in a taxonomy, linked to its parents and children. Being Comparable, keywords can
 * be sorted by the ordering that compareTo gives.
 */
public interface TaxonomyKeywordEntity extends Comparable<TaxonomyKeywordEntity> {

  /**
   * Retrieves the keyword URI.
   * 
   * @return the keyword URI
   */
  String getKeywordURI();

  /**
   * Gets all the parent keywords of a keyword.
   * 
   * @return the parent keywords
   */
  List<TaxonomyKeywordEntity> getParentKeywords();

  /**
   * Gets the most immediate parent
   * 
   * @return the parent keyword.
   */
  TaxonomyKeywordEntity getParentKeyword();

  /**
   * Sets the parent keyword.
   * 
   * @param parentKeyword
   *          the parent keyword
   * @param fromModel
   *          the from model
   */
  void setParentKeyword(TaxonomyKeywordEntity parentKeyword, boolean fromModel);

  /**
   * Sets the parent keyword.
   * 
   * @param parentKeyword
   *          the new parent keyword
   */
  void setParentKeyword(TaxonomyKeywordEntity parentKeyword);

  /**
   * Gets the keyword children.
   * 
   * @return the keyword children
   */
  List<TaxonomyKeywordEntity> getKeywordChildren();

  /**
   * Gets the keyword name.
   * 
   * @return the keyword name
   */
  String getKeywordName();

  /**
   * Gets the taxonomy URI.
   * 
   * @return the taxonomy uri
   */
  String getTaxonomyURI();

  /**
   * Checks if it has keyword children.
   * 
   * @return true, if it has keyword children
   */
  boolean hasKeywordChildren();

  /**
   * Sets whether it has keyword children.
   * 
   * @param hasKeywordChildren
   *          true, if it has keyword children
   */
  void setHasKeywordChildren(boolean hasKeywordChildren);

  /**
   * Checks if it is abstract keyword.
   * 
   * @return true, if is abstract keyword.
   */
  boolean isKeywordAbstract();

  /**
   * Sets if it is abstract keyword.
   * 
   * @param isAbstract
   *          true, if is abstract keyword.
   */
  void setKeywordAbstract(boolean isAbstract);

  /**
   * Gets if the keyword is used for identification.
   * 
   * @return the keyword used for identification.
   */
  boolean isUsedForIdentification();

  /**
   * Sets the keyword as used for identification.
   * 
   * @param usedForIdentification
   *          the used for identification
   */
  void setUsedForIdentification(boolean usedForIdentification);

  /**
   * Gets if the keyword is used for navigation
   * 
   * @return true, if is keyword navigable
   */
  boolean isKeywordNavigable();

  /**
   * Sets if the keyword is used for navigation.
   * 
   * @param isNavigable
   *          true, if it is navigable
   */
  void setKeywordNavigable(boolean isNavigable);

  /**
   * Gets the referenced content count.
   * 
   * @return the referenced content count
   */
  int getReferencedContentCount();

  /**
   * Sets the referenced content count.
   * 
   * @param referencedContentCount
   *          the new referenced content count
   */
  void setReferencedContentCount(int referencedContentCount);

  /**
   * Gets the keyword key.
   * 
   * @return the keyword key
   */
  String getKeywordKey();

  /**
   * Sets the keyword key.
   * 
   * @param keywordKey
   *          the new keyword key
   */
  void setKeywordKey(String keywordKey);

  /**
   * Gets the keyword title.
   * 
   * @return the keyword title
   */
  String getKeywordTitle();

  /**
   * Sets the keyword title.
   * 
   * @param keywordTitle
   *          the new keyword title
   */
  void setKeywordTitle(String keywordTitle);

  /**
   * Gets the keyword meta.
   * 
   * @return the keywordMeta
   */
  CustomMeta getKeywordMeta();

  /**
   * Sets the keyword meta.
   * 
   * @param keywordMeta
   *          the keyword Meta
   */
  void setKeywordMeta(CustomMeta keywordMeta);

  /**
   * Adds one related keyword URI. The full set is read back as an array through
   * getRelatedKeywordURIS.
   */
  void addRelatedKeywordURI(String relatedKeywordURI);

  String[] getRelatedKeywordURIS();

  /** Left position of the keyword in the taxonomy tree. */
  int getKeywordLeft();

  /**
   * Stores the value returned by getKeywordLeft.
   */
  void setKeywordLeft(int left);

  /** Right position of the keyword in the taxonomy tree. */
  int getKeywordRight();

  /**
   * Stores the value returned by getKeywordRight.
   */
  void setKeywordRight(int right);

  /** Depth of the keyword in the taxonomy tree. */
  int getKeywordDepth();

  /**
   * Stores the value returned by getKeywordDepth. The parameter named level is that same depth.
   */
  void setKeywordDepth(int level);

  String getKeywordDescription();

  /**
   * Sets the text returned by getKeywordDescription.
   */
  void setKeywordDescription(String keywordDescription);

  /**
   * Redeclared from Comparable so that every implementation must supply the keyword ordering
   * itself.
   */
  @Override
  int compareTo(TaxonomyKeywordEntity o);

  /**
   * Creates copies of this keyword placed under the given parent entity.
   */
  List<TaxonomyKeywordEntity> clone(int parentLevel, TaxonomyKeywordEntity parentEntity);

}
