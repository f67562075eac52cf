package com.telmerex.wrapper.utils;

import com.telmerex.data.CharacterData;
import com.telmerex.data.CharacterDataString;
import com.telmerex.storage.BaseEntity;
import com.telmerex.wrapper.exceptions.WrapperHandlingException;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Builds the key that identifies a stored object, and the object back from its key, which gives the object's
 * identifying properties: {@code <class>[ name=value ... ]}. An entity is identified by its primary key: the
 * properties of a composite key (under the entity's property that holds the key, if one does), or a simple key
 * as {@code pk} with the entity's publication id; an entity whose key is generated, by its publication id and its
 * other ids (the properties named "id" or "...Id", but for the keys of entities it holds); character data, of
 * whatever class, by its publication id and id. Namespace ids are left out.
 */
public final class ObjectKeyBuilder {

    private static final String PK = "pk";

    private static final String PUBLICATION_ID = "publicationId";

    /** Not part of a key: the storage generation built here keeps one namespace. */
    private static final String NAMESPACE_ID = "namespaceId";

    private ObjectKeyBuilder() {
    }

    public static String buildObjectKey(Object object) throws WrapperHandlingException {
        try {
            Map<String, Object> values = new LinkedHashMap<>();
            Class<?> type = object.getClass();
            if (object instanceof CharacterData) {
                type = CharacterData.class;
                values.put(PUBLICATION_ID, ((CharacterData) object).getPublicationId());
                values.put("id", ((CharacterData) object).getId());
            } else if (object instanceof BaseEntity) {
                Object pk = ((BaseEntity) object).getPK();
                Method id = getIdGetter(object.getClass());
                if (pk == null || id != null && id.isAnnotationPresent(GeneratedValue.class)) {
                    addIds(values, object, id);
                } else if (isSimple(pk.getClass())) {
                    values.put(PK, pk);
                    addValue(values, "", object, BeanUtils.getPropertyDescriptor(object.getClass(), PUBLICATION_ID));
                } else if (pk instanceof BaseEntity) {
                    addValues(values, "", pk);
                } else {
                    addValues(values, getHolder(object, pk), pk);
                }
            } else {
                addValues(values, "", object);
            }
            StringBuilder key = new StringBuilder(type.getName()).append("[ ");
            for (Map.Entry<String, Object> value : values.entrySet()) {
                key.append(value.getKey()).append('=').append(value.getValue()).append(' ');
            }
            return key.append(']').toString();
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            throw new WrapperHandlingException("Unable to build the object key of " + object, e);
        }
    }

    /**
     * @return an object of the key's class with the identifying properties of the key
     */
    public static Object objectKeyToObject(String objectKey) throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Class<?> type = Class.forName(objectKey.substring(0, objectKey.indexOf('[')));
        Map<String, String> values = parse(objectKey);
        if (type == CharacterData.class) {
            return new CharacterDataString(Integer.parseInt(values.get(PUBLICATION_ID)), Integer.parseInt(values.get("id")), null);
        }
        Object object = type.getDeclaredConstructor().newInstance();
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(object);
        wrapper.setAutoGrowNestedPaths(true);
        for (Map.Entry<String, String> value : values.entrySet()) {
            String property = PK.equals(value.getKey()) ? BeanUtils.findPropertyForMethod(getIdGetter(type)).getName() : value.getKey();
            wrapper.setPropertyValue(property, value.getValue());
        }
        return object;
    }

    /**
     * @return the publication id in the key, or else its simple primary key (a technical key)
     */
    public static int getPublicationIdOrTechnicalKey(String objectKey) {
        Map<String, String> values = parse(objectKey);
        String value = values.containsKey(PUBLICATION_ID) ? values.get(PUBLICATION_ID) : values.get(PK);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (value == null && entry.getKey().endsWith("." + PUBLICATION_ID)) {
                value = entry.getValue();
            }
        }
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static Map<String, String> parse(String objectKey) {
        Map<String, String> values = new LinkedHashMap<>();
        String body = objectKey.substring(objectKey.indexOf('[') + 1, objectKey.lastIndexOf(']')).trim();
        for (String part : body.isEmpty() ? new String[0] : body.split(" (?=[\\w$.]+=)")) {
            int separator = part.indexOf('=');
            values.put(part.substring(0, separator), part.substring(separator + 1));
        }
        return values;
    }

    /**
     * @return the entity's property that holds its composite key, as a prefix, or "" when none holds it
     */
    private static String getHolder(Object entity, Object pk) throws IllegalAccessException, InvocationTargetException {
        for (PropertyDescriptor property : BeanUtils.getPropertyDescriptors(entity.getClass())) {
            if (property.getReadMethod() != null && property.getWriteMethod() != null
                    && property.getReadMethod().invoke(entity) == pk) {
                return property.getName() + ".";
            }
        }
        return "";
    }

    /**
     * Adds the object's ids: its properties named "id" or "...Id", but for the one its generated key is in and the
     * keys of the entities it holds.
     */
    private static void addIds(Map<String, Object> values, Object object, Method generatedId)
            throws IllegalAccessException, InvocationTargetException {
        for (PropertyDescriptor property : BeanUtils.getPropertyDescriptors(object.getClass())) {
            if (property.getWriteMethod() != null && !property.getReadMethod().equals(generatedId)
                    && (property.getName().equals("id")
                            || property.getName().endsWith("Id") && !isReference(object, property.getName()))) {
                addValue(values, "", object, property);
            }
        }
    }

    /**
     * @return whether the id is the key of an entity that the object holds under the id's name less "Id"
     */
    private static boolean isReference(Object object, String id) {
        PropertyDescriptor entity = BeanUtils.getPropertyDescriptor(object.getClass(), id.substring(0, id.length() - 2));
        return entity != null && BaseEntity.class.isAssignableFrom(entity.getPropertyType());
    }

    private static void addValues(Map<String, Object> values, String prefix, Object object)
            throws IllegalAccessException, InvocationTargetException {
        for (PropertyDescriptor property : BeanUtils.getPropertyDescriptors(object.getClass())) {
            addValue(values, prefix, object, property);
        }
    }

    private static void addValue(Map<String, Object> values, String prefix, Object object, PropertyDescriptor property)
            throws IllegalAccessException, InvocationTargetException {
        if (property != null && property.getReadMethod() != null && property.getWriteMethod() != null
                && isSimple(property.getPropertyType()) && !NAMESPACE_ID.equals(property.getName())) {
            Object value = property.getReadMethod().invoke(object);
            if (value != null) {
                values.put(prefix + property.getName(), value);
            }
        }
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || Number.class.isAssignableFrom(type) || type == String.class || type == Boolean.class;
    }

    /**
     * @return the getter that the entity's {@link Id} annotation marks, or null
     */
    private static Method getIdGetter(Class<?> type) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Id.class)) {
                    return method;
                }
            }
        }
        return null;
    }
}
