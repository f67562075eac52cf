package com.telmerex.storage.util;

import com.telmerex.storage.annotations.ParameterMeta;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Reads the {@link ParameterMeta} annotations of the parameters of DAO methods.
 */
public final class StorageAnnotationUtils {

    private StorageAnnotationUtils() {
    }

    /**
     * @param method the DAO method
     * @param args the arguments of the call
     * @param position the parameter's position, counted from 1
     * @return the parameter's {@link ParameterMeta}, or null when the call has no such argument or it has none
     */
    public static ParameterMeta getParameterAnnotation(Method method, Object[] args, int position) {
        Annotation[][] annotations = method.getParameterAnnotations();
        if (args == null || position < 1 || position > args.length || position > annotations.length) {
            return null;
        }
        for (Annotation annotation : annotations[position - 1]) {
            if (annotation instanceof ParameterMeta) {
                return (ParameterMeta) annotation;
            }
        }
        return null;
    }

    /**
     * @return the name the annotation gives the parameter, or null without annotation
     */
    public static String getParameterMetaName(ParameterMeta parameterMeta) {
        return parameterMeta == null ? null : parameterMeta.name();
    }
}
