/*
 * Builds a text key from an object's class name and identifying values, so that the same object
 * maps to the same key later. buildObjectKey opens the key with the class name and "[ ", picks one
 * helper by the object's type, and closes it with "]". Entities contribute their primary key,
 * CharacterData its publication and page ids, and any other object all of its readable bean
 * properties. Every helper appends name/value pairs, each followed by a space, into the one shared
 * StringBuilder.
 */
package com.telmerex.storage.persistence.session;

import com.telmerex.data.CharacterData;
import com.telmerex.storage.BaseEntity;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.beans.BeanUtils;

/**
 * Utility that allows for generating a Persistence 'key' that identifies an object written to storage in order to allow for
 * retrieval of this object at a later stage.
 * 
 */
public class SessionItemStateUtil {

    /**
     * Returns null for null input. Example: an entity whose getPK() returns Integer 42 gives
     * "<class name>[ pk=42 ]", and an entity with a null key gives "<class name>[ ]".
     */
    public static String buildObjectKey(Object anObject) throws SessionHandlingException {
        if (anObject != null) {

            Class<?> objectClass = anObject.getClass();
            
            StringBuilder objectSignature = new StringBuilder(objectClass.getName());
            objectSignature.append("[ ");

            try {
                if (BaseEntity.class.isAssignableFrom(objectClass)) {
                    BaseEntity baseEntity = (BaseEntity) anObject;
                    Object pk = baseEntity.getPK();
                    if (pk instanceof Integer) { // NOSONAR: Technical Key Id, copy over the 'pk' as a technical key identifier.
                        addTechnicalKeyProperties(objectSignature, pk);
                    } else if (pk != null) {
                        // A non-Integer key object, such as a composite key, is described by its
                        // own readable properties instead.
                        addObjectProperties(objectSignature, pk);
                    }
                } else if (CharacterData.class.isAssignableFrom(objectClass)) {
                    addCharacterDataProperties(objectSignature, (CharacterData) anObject);
                } else {
                    addObjectProperties(objectSignature, anObject);
                }

                objectSignature.append("]");
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new SessionHandlingException("Unable to build object key", e);
            }

            return objectSignature.toString();

        }

        return null;
    }

    private static void addObjectProperties(StringBuilder objectSignature, Object propObject)
                    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // The descriptors include the "class" property from getClass, so its value also becomes
        // part of the key.
        PropertyDescriptor[] pkDescriptors = BeanUtils.getPropertyDescriptors(propObject.getClass());
        for (PropertyDescriptor propertyDescriptor : pkDescriptors) {
            String propertyName = propertyDescriptor.getName();
            Method propertyReader = propertyDescriptor.getReadMethod();
            if (propertyReader != null) {
                Object pkValuePart = propertyReader.invoke(propObject);

                objectSignature.append(propertyName);

                objectSignature.append("=");
                objectSignature.append(pkValuePart);
                objectSignature.append(" ");
            }
        }
    }

    /**
     * For publication 3 and id 7 this appends "publicationId=3 pageId7 ".
     */
    private static void addCharacterDataProperties(StringBuilder objectSignature, CharacterData propObject) {
        objectSignature.append("publicationId");
        objectSignature.append('=');
        objectSignature.append(propObject.getPublicationId());
        objectSignature.append(' ');
        
        objectSignature.append("pageId");
        objectSignature.append(propObject.getId());
        objectSignature.append(' ');
    }

    /**
     * Called only for Integer keys, appending for example "pk=42 ".
     */
    private static void addTechnicalKeyProperties(StringBuilder objectSignature, Object techKey) {
        objectSignature.append("pk");
        objectSignature.append('=');
        objectSignature.append(techKey);
        objectSignature.append(' ');
    }

}
