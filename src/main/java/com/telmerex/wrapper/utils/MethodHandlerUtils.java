package com.telmerex.wrapper.utils;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.BinaryVariantPK;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.wrapper.model.WrapperKey;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * What the storage wrappers (undo, preview sessions) do with the DAO calls they intercept and the objects they
 * pass on: call the DAO, detach objects, and turn the real publication ids of objects into the virtual ones of a
 * {@link WrapperKey} and back.
 */
public final class MethodHandlerUtils {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandlerUtils.class);

    private static final String PUBLICATION_ID = "publicationId";

    private MethodHandlerUtils() {
    }

    /**
     * Calls the method on the DAO. What the DAO throws reaches the caller as the DAO threw it.
     */
    public static Object invokeMethod(BaseDAO dao, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        try {
            return method.invoke(dao, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception || e.getCause() instanceof Error) {
                throw MethodHandlerUtils.<RuntimeException>rethrow(e.getCause());
            }
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public static boolean isWriteOperation(Method method) {
        return method.isAnnotationPresent(WriteOperation.class);
    }

    public static boolean isRemoveOperation(Method method) {
        return method.isAnnotationPresent(RemoveOperation.class);
    }

    /**
     * @return the argument at the position, counted from 1, or null when the call has none there
     */
    public static Object getArgument(Object[] args, int position) {
        return args != null && position >= 1 && position <= args.length ? args[position - 1] : null;
    }

    /**
     * @return a copy of the object that no persistence context holds, made by serializing it; the object itself
     *         when it cannot be copied
     */
    public static Object detachObject(Object object) {
        if (!(object instanceof Serializable)) {
            return object;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            LOG.warn("Unable to detach an object of type {}: {}", object.getClass().getName(), e.getMessage());
            return object;
        }
    }

    /**
     * Gives the object, and the entities it holds, the virtual publication ids that the key maps their
     * publication ids to.
     */
    public static void injectVirtualPublicationId(WrapperKey key, Object object) throws IllegalAccessException, InvocationTargetException {
        inject(key, object, true, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /**
     * Gives the object, and the entities it holds, back the real publication ids of their virtual ones.
     *
     * @return the object, or null when the key maps no publication to its publication id (the object belongs to
     *         another key)
     */
    public static Object injectRealPublicationId(WrapperKey key, Object object) throws IllegalAccessException, InvocationTargetException {
        return inject(key, object, false, Collections.newSetFromMap(new IdentityHashMap<>())) ? object : null;
    }

    /**
     * @return false when the object's own publication id is not mapped
     */
    private static boolean inject(WrapperKey key, Object object, boolean toVirtual, Set<Object> done)
            throws IllegalAccessException, InvocationTargetException {
        if (object == null || !done.add(object)) {
            return true;
        }
        boolean mapped = true;
        PropertyDescriptor publicationId = BeanUtils.getPropertyDescriptor(object.getClass(), PUBLICATION_ID);
        boolean own = publicationId != null && publicationId.getReadMethod() != null && publicationId.getWriteMethod() != null;
        if (own) {
            int id = ((Number) publicationId.getReadMethod().invoke(object)).intValue();
            Integer newId = toVirtual ? PublicationMappingUtils.reserveNewVirtualPublicationId(key, id)
                    : PublicationMappingUtils.getRealPublicationId(key, id);
            mapped = newId != null;
            if (mapped) {
                publicationId.getWriteMethod().invoke(object, newId);
            }
        }
        for (PropertyDescriptor property : BeanUtils.getPropertyDescriptors(object.getClass())) {
            Class<?> type = property.getPropertyType();
            if (property.getReadMethod() == null || type == null) {
                continue;
            }
            if (BaseEntity.class.isAssignableFrom(type) || BinaryVariantPK.class.isAssignableFrom(type)) {
                // an object without a publication id of its own belongs where its key or parts belong
                boolean childMapped = inject(key, property.getReadMethod().invoke(object), toVirtual, done);
                mapped = mapped && (own || childMapped);
            } else if (Collection.class.isAssignableFrom(type)) {
                Object children = property.getReadMethod().invoke(object);
                if (children != null && Hibernate.isInitialized(children)) {
                    for (Object child : (Collection<?>) children) {
                        inject(key, child, toVirtual, done);
                    }
                }
            }
        }
        return mapped;
    }
}
