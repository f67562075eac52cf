package com.telmerex.storage.persistence.session;

import com.telmerex.data.CharacterData;
import com.telmerex.storage.BaseEntity;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.beans.BeanUtils;

/**
 * Utility class to help build unique object keys for metadata tracking.
 */
public class SessionItemStateUtil {

    private static final char KEY_VALUE_SEPARATOR = '=';
    private static final char PARAMETER_SEPARATOR = ' ';

    /**
     * Builds a unique key for the object which is being tracked.
     * @param anObject object to build the key for
     * @return unique object key as a String or null if anObject is null
     * @throws SessionHandlingException if a property of the object cannot be read
     */
    public static String buildObjectKey(Object anObject) throws SessionHandlingException {
        // A null object yields a null key instead of an exception.
        if (anObject != null) {

            Class< ? extends Object> objectClass = anObject.getClass();
            // The key starts with the class name, so objects of different classes with equal
            // property values get different keys. A technical key of 5 gives "<class name>[ pk=5
            // ]".
            StringBuilder objectSignature = new StringBuilder(objectClass.getName());

            objectSignature.append("[ ");

            try {

                if (BaseEntity.class.isAssignableFrom(objectClass)) {
                    // depending on the kind of primary key we use:
                    //    1. a technical key, if it is an Integer
                    //    or
                    //    2. a combination of all properties of the key
                    // we prioritize technical keys.

                    BaseEntity baseEntity = (BaseEntity) anObject;
                    Object pk = baseEntity.getPK();

                    // A null primary key also takes the technical path and is written as "pk=null
                    // ".
                    if (pk == null || pk instanceof Integer) {
                        addTechnicalKeyProperties(objectSignature, pk);
                    } else {
                        // A composite key contributes every readable bean property of the key
                        // object, not of the entity.
                        addObjectProperties(objectSignature, pk);
                    }
                } else if (CharacterData.class.isAssignableFrom(objectClass)) {
                    addCharacterDataProperties(objectSignature, (CharacterData) anObject);
                } else {
                    addObjectProperties(objectSignature, anObject);
                }

                // The closing bracket is appended only when every property was read. On failure no
                // partial key is returned.
                objectSignature.append("]");
            } catch (IllegalAccessException iae) {
                throw new SessionHandlingException("Unable to build object key", iae);
            } catch (InvocationTargetException ite) {
                throw new SessionHandlingException("Unable to build object key", ite);
            }

            return objectSignature.toString();
        }

        return null;
    }

    private static void addObjectProperties(StringBuilder objectSignature, Object propObject) throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        // Introspection includes the "class" property from getClass(), so the key object's class
        // name also ends up in the signature.
        PropertyDescriptor[] pkDescriptors = BeanUtils.getPropertyDescriptors(propObject.getClass());
        for (PropertyDescriptor propertyDescriptor : pkDescriptors) {
            String propertyName = propertyDescriptor.getName();
            Method propertyReader = propertyDescriptor.getReadMethod();

            if (propertyReader != null) {
                // Getters run here. An exception thrown inside one arrives wrapped in
                // InvocationTargetException and becomes a SessionHandlingException in
                // buildObjectKey.
                Object pkValuePart = propertyReader.invoke(propObject);
                objectSignature.append(propertyName);
                objectSignature.append(KEY_VALUE_SEPARATOR);
                objectSignature.append(pkValuePart);
                objectSignature.append(PARAMETER_SEPARATOR);
            }
        }
    }

    private static void addCharacterDataProperties(StringBuilder objectSignature, CharacterData propObject) {
        objectSignature.append("publicationId");
        objectSignature.append(KEY_VALUE_SEPARATOR);
        objectSignature.append(propObject.getPublicationId());
        objectSignature.append(PARAMETER_SEPARATOR);
        objectSignature.append("pageId");

        objectSignature.append(propObject.getId());
        objectSignature.append(PARAMETER_SEPARATOR);
    }

    private static void addTechnicalKeyProperties(StringBuilder objectSignature, Object techKey) {
        objectSignature.append("pk");
        objectSignature.append(KEY_VALUE_SEPARATOR);
        objectSignature.append(techKey);
        objectSignature.append(PARAMETER_SEPARATOR);
    }
}
