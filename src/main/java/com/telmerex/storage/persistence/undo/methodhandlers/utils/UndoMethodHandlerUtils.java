package com.telmerex.storage.persistence.undo.methodhandlers.utils;

import com.telmerex.storage.util.StorageAnnotationUtils;

import java.lang.reflect.Method;

/**
 * Util class used by the Undo method handlers.
 */

@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public final class UndoMethodHandlerUtils {

    /**
     * These values are passed as the index argument to
     * StorageAnnotationUtils.getParameterAnnotation. FIRST_PARAMETER is also used directly as an
     * args index.
     */
    private static final int FIRST_PARAMETER = 1;
    private static final int SECOND_PARAMETER = 2;
    private static final int THIRD_PARAMETER = 3;

    private UndoMethodHandlerUtils() {
    }

    /**
     * Checks for a binary method if it is handled by the binary variant method handler.
     *
     * @param method The executed method.
     * @param args The argument of the method.
     * @return True or false.
     */
    public static boolean checkBinaryMethodHandlerHandlesForVariants(Method method, Object[] args) {
        // All three annotation checks must match. Short-circuiting stops at the first miss.
        return hasPublicationParameter(method, args) && hasBinaryIdParameter(method, args) && hasVariantIdParameter(method, args);
    }

    /**
     * Checks if the method is handled by the taxonomy relation method handler.
     *
     * @param method The executed method.
     * @param args The argument of the method.
     * @return True or false.
     */
    public static boolean checkTaxonomyMethodHandlerHandles(Method method, Object[] args) {
        // Both the publicationId and taxonomyId annotations are required.
        return hasPublicationParameter(method, args) && hasTaxonomyParameter(method, args);
    }

    /**
     * Check if the method is handled by the structure group method handler.
     *
     * @param method The executed method.
     * @param args The argument of the method.
     * @return True or false.
     */
    public static boolean checkStructureGroupMethodHandlerHandles(Method method, Object[] args) {
        // Item type 4 is a structure group.
        return hasPublicationParameter(method, args) && hasItemTypeParameter(method, args) && 4 == (Integer) args[FIRST_PARAMETER];
    }

    /**
     * Checks if the method has 2 parameters and they are of type int.
     *
     * @param method The executed method.
     * @return True or false.
     */
    public static boolean checkTwoParametersAreIntegers(Method method) {
        // A null method gives false, not an exception.
        if (method != null) {
            Class<?>[] paramTypes = method.getParameterTypes();
            // Only primitive int matches. A boxed Integer parameter makes this false.
            return paramTypes.length == 2 && paramTypes[0] == int.class && paramTypes[1] == int.class;
        }

        return false;
    }

    /**
     * Checks if the method has 3 parameters and the two are int and the third is String.
     *
     * @param method The executed method.
     * @return True or false.
     */
    public static boolean checkTwoParametersAreIntegersAndThirdString(Method method) {
        if (method != null) {
            Class<?>[] paramTypes = method.getParameterTypes();
            // The types must be exactly int, int, String, in that order, with no extra parameters.
            return paramTypes.length == 3 && paramTypes[0] == int.class && paramTypes[1] == int.class && paramTypes[2] == String.class;
        }

        return false;

    }

    /**
     * Verifies if the method has a publication id parameter at index 1.
     *
     * @param method The executed method.
     * @param args The argument of the method.
     * @return True or false.
     */
    public static boolean hasPublicationParameter(Method method, Object[] args) {
        return "publicationId".equals(getParameterMetaName(method, args, FIRST_PARAMETER));
    }

    /**
     * Verifies if the method has a taxonomy id parameter at index 2.
     *
     * @param method The executed method.
     * @param args The argument of the method.
     * @return True or false.
     */
    public static boolean hasTaxonomyParameter(Method method, Object[] args) {
        return "taxonomyId".equals(getParameterMetaName(method, args, SECOND_PARAMETER));
    }

    /**
     * Verifies if the method has a variant id parameter at index 3.
     *
     * @param method The executed method.
     * @param args The argument of the method.
     * @return True or false.
     */
    public static boolean hasVariantIdParameter(Method method, Object[] args) {
        return "variantId".equals(getParameterMetaName(method, args, THIRD_PARAMETER));
    }

    /**
     * Verifies if the method has a binary id parameter at index 2.
     *
     * @param method The executed method.
     * @param args The argument of the method.
     * @return True or false.
     */
    public static boolean hasBinaryIdParameter(Method method, Object[] args) {
        return "binaryId".equals(getParameterMetaName(method, args, SECOND_PARAMETER));
    }

    /**
     * Verifies if the method has an item type parameter at index 2.
     *
     * @param method The executed method.
     * @param args The argument of the method.
     * @return True or false.
     */
    public static boolean hasItemTypeParameter(Method method, Object[] args) {
        return "itemType".equals(getParameterMetaName(method, args, SECOND_PARAMETER));
    }

    /**
     * Gets the parameter meta name.
     *
     * @param method The executed method.
     * @param args The argument of the method.
     * @param index The index of the parameter.
     * @return The name of the parameter meta annotation.
     */
    public static String getParameterMetaName(Method method, Object[] args, int index) {
        // The name comes from the ParameterMeta annotation found for this index, not from the Java
        // parameter name.
        return StorageAnnotationUtils.getParameterMetaName(StorageAnnotationUtils.getParameterAnnotation(method, args, index));
    }

}
