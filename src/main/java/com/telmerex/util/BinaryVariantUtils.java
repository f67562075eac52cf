package com.telmerex.util;

/**
 * Binary variant ids as stored: the default variant, which has no id, is stored under a placeholder id so that
 * it can be part of a key.
 */
public final class BinaryVariantUtils {

    private static final String DEFAULT_VARIANT_ID = "[#default#]";

    private BinaryVariantUtils() {
    }

    /**
     * @return the variant id as stored: the placeholder for no id
     */
    public static String normalizeVariantId(String variantId) {
        return isEmptyVariantId(variantId) ? DEFAULT_VARIANT_ID : variantId;
    }

    /**
     * @return the variant id as read: the empty string for the placeholder
     */
    public static String denormalizeVariantId(String variantId) {
        return isEmptyVariantId(variantId) ? "" : variantId;
    }

    public static boolean isEmptyVariantId(String variantId) {
        return StringUtils.isEmpty(variantId) || DEFAULT_VARIANT_ID.equals(variantId);
    }
}
