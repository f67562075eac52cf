package com.telmerex.broker.binaries.meta;

import com.telmerex.util.BinaryVariantUtils;

/**
 *  Legacy BinaryMetaHome, providing helpers for handling variantIds.
 */
@Deprecated
public class SQLBinaryMetaHome extends BinaryMetaHomeBaseLegacy
{

  /**
   * A default value for the variantId. If the variantId has this value, it actually corresponds
   * to an empty variantId.
   */
  public static final String DEFAULT_VARIANT_ID_VALUE = "[#def#]";
  
  /**
   * Checks whether the given variantId is an empty variantId.
   * 
   * @param variantId
   * @return true if the variantId counts as empty
   * @see BinaryVariantUtils#isEmptyVariantId(String)
   */
  public static boolean isEmptyVariantId(String variantId)
  {
    // This adds no rules of its own; the result is whatever BinaryVariantUtils decides.
    return BinaryVariantUtils.isEmptyVariantId(variantId);
  }

  /**
   * Normalizes a variantId.
   * @param variantId
   * @return the normalized variantId
   * @see BinaryVariantUtils#normalizeVariantId(String)
   */
  public static String normalizeVariantId(String variantId)
  {
   // The normalized form is defined entirely by BinaryVariantUtils.
   return BinaryVariantUtils.normalizeVariantId(variantId);
  }

}
