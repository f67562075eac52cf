package com.telmerex.storage.persistence.session.methodhandlers;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.BinaryVariantPK;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.model.PreviewSession;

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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;

/**
 * Utility class for method handling.
 * 
 *
 */
public final class MethodHandlerUtils {

    /**
     * Objects are rewritten only when this bean property has both a getter and a setter. Its value
     * is unboxed as an Integer, so a null value throws NullPointerException.
     */
    private static final String PUBLICATION_ID_PROPERTY_NAME = "publicationId";

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandlerUtils.class);
    
    /**
     * Entries are the runtime class name plus '.' plus a bean property name. Properties listed
     * here are never followed by either the session or the real injection walk. The match is
     * exact, so a subclass of a listed class is not matched.
     */
    private static final Set<String> FORBIDDEN_PATHS = new HashSet<String>();
    
    static {
        FORBIDDEN_PATHS.add("com.telmerex.storage.RelatedKeyword.relatedItem");
        FORBIDDEN_PATHS.add("com.telmerex.storage.TemplateMeta.componentPresentationMetas");
        FORBIDDEN_PATHS.add("com.telmerex.storage.BinaryMeta.binaryVariants");
        FORBIDDEN_PATHS.add("com.telmerex.storage.ComponentPresentationMeta.templateMeta");
        FORBIDDEN_PATHS.add("com.telmerex.storage.CustomMetaValue.relatedItem");
    }
    
    /**
     * Private constructor.
     */
    private MethodHandlerUtils() {
    }
    
    /**
     * Invoke a specific method call on the session DAO. 
     *
     * @param sessionDAO the session DAO.
     * @param method the method to invoke.
     * @param args the set of arguments for the method.
     * @return the value returned by the method.
     * @throws IllegalAccessException if an error occurs in the method invoke.
     * @throws InvocationTargetException thrown by the method.
     * @throws IllegalArgumentException if an unexpected exception is thrown by the method.
     */
    public static Object invokeSession(BaseDAO sessionDAO, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException, IllegalArgumentException {
        Object result = null;
        try {
            // Reflection errors other than InvocationTargetException propagate without logging.
            // The target's own exception is logged and rethrown still wrapped.
            result = method.invoke(sessionDAO, args);
        } catch (InvocationTargetException ite) {
            if (ite.getCause() != null) {
                LOG.error("Exception while invoking method '" + method.getName() + "' on session dao:", ite.getCause());
            }
            throw ite;
        }
        return result;
    }

    /**
     * Invoke a specific method call on the DAO. 
     *
     * @param wrappableDAO the wrapped DAO.
     * @param method the method to invoke.
     * @param args the set of arguments for the method.
     * @return the value returned by the method.
     * @throws IllegalAccessException if an error occurs in the method invoke.
     * @throws InvocationTargetException thrown by the method.
     * @throws IllegalArgumentException if an unexpected exception is thrown by the method.
     */
    public static Object invokeOriginal(BaseDAO wrappableDAO, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException, IllegalArgumentException {
        LOG.debug("Calling method '{}' of the original DAO.", method.getName());
        Object result = null;
        try {
            result = method.invoke(wrappableDAO, args);
        } catch (InvocationTargetException ite) {
            // Same handling as invokeSession: the cause is logged and the wrapper is rethrown, so
            // callers must unwrap it.
            if (ite.getCause() != null) {
                LOG.error("Exception while invoking method '" + method.getName() + "' on dao:", ite.getCause());
            }
            throw ite;
        }
        return result;
    }
    
    /**
     * Detaches the object from the current session by serializing and deserializing it.
     * @param originalResult the original object.
     * @return the detached object, or the original object if it could not be detached.
     */
    public static Object detachObject(Object originalResult) {
        LOG.trace("Detaching object from any sessions.");
        // Only Serializable objects are copied; null and anything else comes back as the same
        // instance.
        if (originalResult != null && Serializable.class.isAssignableFrom(originalResult.getClass())) {
            LOG.trace("Object to detach is of type {}.", originalResult.getClass().getName());
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream outStream;
            try {
                // The copy is deep, so everything reachable from the object must be serializable.
                // Otherwise NotSerializableException, an IOException, makes the method fall back
                // to the original instance.
                outStream = new ObjectOutputStream(bos);
                outStream.writeObject(originalResult);
                // Closing flushes the buffered object data, which must happen before the bytes are
                // read back.
                outStream.close();
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
                Object detachedResult = in.readObject();
                in.close();
                bos.close();
                return detachedResult;
            } catch (IOException e) {
                LOG.warn("Got exception while trying to detach object of type {} from any session: {}. Will return the original undetached object.", originalResult.getClass().getName(), e.getMessage());
                return originalResult;
            } catch (ClassNotFoundException e) {
                LOG.warn("Got exception while trying to detach object of type {} from any session: {}. Will return the original undetached object.", originalResult.getClass().getName(), e.getMessage());
                return originalResult;
            }
        } else {
            return originalResult;
        }
    }
    
    /**
     * Rewrite the real publication id in the session result object with the session publication id.
     * @param session the preview session.
     * @param argument session result object.
     * @throws IllegalArgumentException if an error occurs in the method invoke.
     * @throws IllegalAccessException if an error occurs in the method invoke.
     * @throws InvocationTargetException if an error occurs in the method invoke.
     */
    public static void injectSessionPublicationId(PreviewSession session, Object argument) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // The visited set uses equals and hashCode, so two distinct but equal objects are
        // rewritten only once per call.
        injectSessionPublicationId(session, argument, new HashSet());
    }
    
    /**
     * Rewrite the real publication id in the session result object with the session publication id.
     * @param session the preview session.
     * @param argument session result object.
     * @throws IllegalArgumentException if an error occurs in the method invoke.
     * @throws IllegalAccessException if an error occurs in the method invoke.
     * @throws InvocationTargetException if an error occurs in the method invoke.
     */
    private static void injectSessionPublicationId(PreviewSession session, Object argument, Set alreadyChanged) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        try {
            // argument must not be null; the public entry point does not check it, and
            // NullPointerException is not caught here.
            LOG.trace("Injecting session publicationId into object of type {}.", argument.getClass().getName());
            
            // Spring returns null when the class has no such property and throws BeansException
            // when introspection fails.
            final PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(argument.getClass(), PUBLICATION_ID_PROPERTY_NAME);
        
            if (pd != null) {
                final Method readMethod = pd.getReadMethod(); 
                final Method writeMethod = pd.getWriteMethod();
                
                if (readMethod != null && writeMethod != null) {
                    // A null publicationId throws NullPointerException on unboxing; only
                    // BeansException is caught below.
                    int realPublicationId = (Integer) readMethod.invoke(argument);
                    
                    // Called for every object reached that has the property, children included, so
                    // one call may request many session ids.
                    int sessionPublicationId = SessionManagerFactory.getSessionManager().reserveUniqueSessionPublicationId(session, realPublicationId);
                    // Recorded before the children are walked, so a reference back to this object
                    // stops the recursion. Objects without a readable and writable publicationId
                    // are never recorded, so a loop made only of such objects is not stopped by
                    // this set.
                    alreadyChanged.add(argument);
                    writeMethod.invoke(argument, sessionPublicationId);
                } else {
                    LOG.trace("The session result object of type {} does not have a reader or writter for the {} property to rewrite.", argument.getClass().getName(), PUBLICATION_ID_PROPERTY_NAME);
                }
            }
            
            // Children are walked even when this object has no publicationId property of its own.
            injectSessionPIDIntoLinks(session, argument, alreadyChanged);
            
        } catch (BeansException e) {
            LOG.trace("The session result object of type {} does not have a {} property to rewrite.", argument.getClass().getName(), PUBLICATION_ID_PROPERTY_NAME);
        }
    }

    /**
     * Rewrites the real publication id in the links of the session result object with the session publication id.
     * @param session the preview session.
     * @param argument session result object.
     * @param alreadyChanged the set of objects that were already iterated on/for this method call.
     * @throws IllegalArgumentException if an error occurs in the method invoke.
     * @throws IllegalAccessException if an error occurs in the method invoke.
     * @throws InvocationTargetException if an error occurs in the method invoke.
     */
    private static void injectSessionPIDIntoLinks(PreviewSession session, Object argument,
            Set alreadyChanged) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        // Includes the 'class' property from getClass(); its type is Class, so the property walk
        // ignores it.
        final PropertyDescriptor[] pds = BeanUtils.getPropertyDescriptors(argument.getClass());
        for (PropertyDescriptor propertyDescriptor : pds) {
            if (isInjectionAllowed(argument, propertyDescriptor)) {
                injectSessionPIDIntoProperty(session, argument,
                        alreadyChanged, propertyDescriptor);
            } else {
                LOG.trace(
                    "Not allowed to inject sessionPublicationId for class '{}' and property '{}'.",
                    argument.getClass().getName(),
                    propertyDescriptor.getName()
                );
            }
        }
    }

    /**
     * @param argument the class that contains the property.
     * @param propDescriptor the property descriptor.
     * @return true if the callPath is not on the forbidden list.
     */
    private static boolean isInjectionAllowed(Object argument, 
            PropertyDescriptor propDescriptor) {
        final String callPath = argument.getClass().getName() + "."
                + propDescriptor.getName();
        return !FORBIDDEN_PATHS.contains(callPath);
    }

    /**
     * Injects the session publication id for a property if it is not null.
     * @param session the preview session.
     * @param argument the class that contains the property.
     * @param alreadyChanged the set of objects that were already iterated on/for this method call.
     * @param propDescriptor the property descriptor.
     * @throws IllegalArgumentException if an error occurs in the method invoke.
     * @throws IllegalAccessException if an error occurs in the method invoke.
     * @throws InvocationTargetException if an error occurs in the method invoke.
     */
    private static void injectSessionPIDIntoProperty(PreviewSession session,
            Object argument, Set alreadyChanged,
            PropertyDescriptor propDescriptor) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        // Only BaseEntity, BinaryVariantPK and Collection properties are followed; maps, arrays
        // and other types are left as they are. The type is null for indexed properties that have
        // no plain accessor.
        Class childType = propDescriptor.getPropertyType();
        if (childType != null) {
            final Method childGetter = propDescriptor.getReadMethod();
            if (BaseEntity.class.isAssignableFrom(childType)
                    && childGetter != null) {
                Object child = childGetter.invoke(argument);
                handleSessionInjection(session, child, alreadyChanged);
            } else if (BinaryVariantPK.class.isAssignableFrom(childType)
                    && childGetter != null) {
                Object child = childGetter.invoke(argument);
                handleSessionInjection(session, child, alreadyChanged);
            } else if (Collection.class.isAssignableFrom(childType)
                    && childGetter != null) {
                Object child = childGetter.invoke(argument);
                if (child != null) {
                    Collection childCollection = ((Collection) child);
                    // A collection whose wasInitialized() returns false is skipped, so this walk
                    // never touches its elements.
                    if (isInitialized(childCollection)) {
                        Iterator iter = childCollection.iterator();
                        while (iter.hasNext()) {
                            Object object = iter.next();
                            handleSessionInjection(session, object, alreadyChanged);
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepares the session injection for an object and calls recursively the session publication id injection method.
     * @param session the preview session.
     * @param object the session result object.
     * @param alreadyChanged the set of objects that were already iterated on/for this method call.
     * @throws IllegalArgumentException if an error occurs in the method invoke.
     * @throws IllegalAccessException if an error occurs in the method invoke.
     * @throws InvocationTargetException if an error occurs in the method invoke.
     */
    private static void handleSessionInjection(PreviewSession session,
            Object object, Set alreadyChanged) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if (object != null) {
            // Objects already in the set are skipped; equality follows equals, as noted where the
            // set is created.
            if (!alreadyChanged.contains(object)) {
                injectSessionPublicationId(session, object, alreadyChanged);
            }
        }
    }
    
    /**
     * Rewrite the session publication id in the session result object with the real publication id.
     * If the result object is a {@link BinaryVariant} only check the {@link BinaryVariantPK}.
     * @param session the preview session.
     * @param argument session result object.
     * @return the updated argument value
     * @throws IllegalArgumentException if an error occurs in the method invoke.
     * @throws IllegalAccessException if an error occurs in the method invoke.
     * @throws InvocationTargetException if an error occurs in the method invoke.
     */
    public static Object injectRealPublicationId(PreviewSession session, Object argument) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Returns null for an object that does not belong to this session, and also for most
        // objects without a publicationId property (see checkExceptionCase).
        return injectRealPublicationId(session, argument, new HashSet());
    }
    
    /**
     * Rewrite the session publication id in the session result object with the real publication id.
     * @param session the preview session.
     * @param argument session result object.
     * @return the updated argument value
     * @throws IllegalArgumentException if an error occurs in the method invoke.
     * @throws IllegalAccessException if an error occurs in the method invoke.
     * @throws InvocationTargetException if an error occurs in the method invoke.
     */
    private static Object injectRealPublicationId(PreviewSession session, Object argument, Set alreadyChanged) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        try {
            // argument must not be null; a NullPointerException here is not caught.
            LOG.trace("Injecting real publicationId into object of type {}.", argument.getClass().getName());
            
            final PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(argument.getClass(), PUBLICATION_ID_PROPERTY_NAME);
        
            Object returnObject;
            if (pd != null) {
                final Method readMethod = pd.getReadMethod(); 
                final Method writeMethod = pd.getWriteMethod();
                
                if (readMethod != null && writeMethod != null) {
                    int sessionPublicationId = (Integer) readMethod.invoke(argument);
                    
                    // A null result means the id is not a publication id of this session.
                    Integer realPublicationId = SessionManagerFactory.getSessionManager().getRealPublicationId(session, sessionPublicationId);
                    if (realPublicationId != null) {
                        // Only objects that belong to this session are recorded and rewritten.
                        alreadyChanged.add(argument);
                        writeMethod.invoke(argument, realPublicationId);
                        
                        returnObject = argument;
                    } else {
                        LOG.debug("The session result object of type {} is from a different session.", argument.getClass().getName());
                        returnObject = null;
                    }
                } else {
                    LOG.trace("The session result object of type {} does not have a reader or writter for the {} property to rewrite.", argument.getClass().getName(), PUBLICATION_ID_PROPERTY_NAME);
                    returnObject = checkExceptionCase(argument, session);
                }
            } else {
                LOG.trace("The session result object of type {} does not have a reader or writter for the {} property to rewrite.", argument.getClass().getName(), PUBLICATION_ID_PROPERTY_NAME);
                returnObject = checkExceptionCase(argument, session);
            }
            
            // Children are walked only for objects kept in the result. A rejected object is
            // returned as null with its children untouched.
            if(returnObject != null) {
                injectRealPIDIntoLinks(session, argument, alreadyChanged);
            }
            
            return returnObject;
        } catch (BeansException e) {
            LOG.debug("The session result object of class {} does not have a {} property to rewrite.", argument.getClass().getName(), PUBLICATION_ID_PROPERTY_NAME);
            // The original object is returned, possibly with part of its graph already rewritten
            // before the exception.
            return argument;
        }
    }
    
    /**
     * Check special cases such as BinaryVariant and String.
     * @param argument session result object.
     * @param session the preview session.
     * @return the original object or null if it does not belong to the session.
     */
    private static Object checkExceptionCase(Object argument,
            PreviewSession session) {
        Object result = null;
        
        // Without a publicationId property, only a BinaryVariant of this session and a String
        // survive. Any other type, such as an Integer or an ArrayList result, comes back as null.
        if (BinaryVariant.class.isAssignableFrom(argument.getClass())) {
            LOG.debug("The session result is a BinaryVariant, checking BinaryVariantPK to see if it's from this session or not!");
            
            BinaryVariant bv = (BinaryVariant)argument;
            
            // The BinaryVariant is judged by its key's publication id; getBinaryVariantId() must
            // not return null here.
            int sessionPublicationId = bv.getBinaryVariantId().getPublicationId();
            
            Integer realPublicationId = SessionManagerFactory.getSessionManager().getRealPublicationId(session, sessionPublicationId);
            if (realPublicationId != null) {
                LOG.debug("The session result object of type {} is from the current session.", argument.getClass().getName());
                result = argument;
            } else {
                LOG.debug("The session result object of type {} is from a different session.", argument.getClass().getName());
                result = null;
            }
        } else if (String.class.isAssignableFrom(argument.getClass())) {
            // we allow the string argument to be passed through
            result = argument;
        }
        
        return result;
    }
    
    /**
     * Rewrites the session publication id in the links of the session result object with real publication id.
     * @param session the preview session.
     * @param argument session result object.
     * @param alreadyChanged the set of objects that were already iterated on/for this method call.
     * @throws IllegalArgumentException if an error occurs in the method invoke.
     * @throws IllegalAccessException if an error occurs in the method invoke.
     * @throws InvocationTargetException if an error occurs in the method invoke.
     */
    private static void injectRealPIDIntoLinks(PreviewSession session, Object argument,
            Set alreadyChanged) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        final PropertyDescriptor[] pds = BeanUtils.getPropertyDescriptors(argument.getClass());
        for (PropertyDescriptor propertyDescriptor : pds) {
            if (isInjectionAllowed(argument, propertyDescriptor)) {
                injectRealPIDIntoProperty(session, argument, alreadyChanged,
                        propertyDescriptor);
            } else {
                LOG.trace(
                    "Not allowed to inject realPublicationId for class '{}' and property '{}'.",
                    argument.getClass().getName(),
                    propertyDescriptor.getName()
                );
            }
        }
    }

    /**
     * Injects the real publication id for a property if it is not null.
     * @param session the preview session.
     * @param argument the class that contains the property.
     * @param alreadyChanged the set of objects that were already iterated on/for this method call.
     * @param propDescriptor the property descriptor.
     * @throws IllegalArgumentException if an error occurs in the method invoke.
     * @throws IllegalAccessException if an error occurs in the method invoke.
     * @throws InvocationTargetException if an error occurs in the method invoke.
     */
    private static void injectRealPIDIntoProperty(PreviewSession session,
            Object argument, Set alreadyChanged,
            PropertyDescriptor propDescriptor) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        final Class childType = propDescriptor.getPropertyType();
        if (childType != null) {
            final Method childGetter = propDescriptor.getReadMethod();
            if (BaseEntity.class.isAssignableFrom(childType)
                    && childGetter != null) {
                Object child = childGetter.invoke(argument);
                handleRealInjection(session, child, alreadyChanged);
            } else if (BinaryVariantPK.class.isAssignableFrom(childType)
                    && childGetter != null) {
                Object child = childGetter.invoke(argument);
                handleRealInjection(session, child, alreadyChanged);
            } else if (Collection.class.isAssignableFrom(childType)
                    && childGetter != null) {
                Object child = childGetter.invoke(argument);
                if (child != null) {
                    Collection childCollection = ((Collection) child);
                    if (isInitialized(childCollection)) {
                        Iterator iter = childCollection.iterator();
                        while (iter.hasNext()) {
                            Object object = iter.next();
                            handleRealInjection(session, object, alreadyChanged);
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepares the real injection for an object and calls recursively the 
     * real publication id injection method.
     * @param session the current session.
     * @param argument the object to inject.
     * @param alreadyChanged the set of objects that were already iterated on/for this method call.
     * @throws IllegalArgumentException if an error occurs in the method invoke.
     * @throws IllegalAccessException if an error occurs in the method invoke.
     * @throws InvocationTargetException if an error occurs in the method invoke.
     */
    private static void handleRealInjection(PreviewSession session,
            Object argument, Set alreadyChanged) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        if (argument != null) {
            if (!alreadyChanged.contains(argument)) {
                // The result of the recursive call is ignored. A child that belongs to another
                // session is neither removed nor replaced; it just keeps its session id.
                injectRealPublicationId(session, argument, alreadyChanged);
            }
        }
    }
    
    /**
     * Returns true if collection is initialized or non-collection object.
     * @param child the collection to check.
     * @return true if the collection was initialized.
     * @throws IllegalArgumentException if an error occurs in the method invoke.
     * @throws IllegalAccessException if an error occurs in the method invoke.
     * @throws InvocationTargetException if an error occurs in the method invoke.
     */
    private static boolean isInitialized(Object child)
            throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        boolean isInitialized = true;
        // child must not be null; both callers check before calling.
        final Class clazz = child.getClass();
        if (clazz != null) {
            // Matched by exact class name, so subclasses of ArrayList still go through the
            // reflective check.
            if (!"java.util.ArrayList".equals(clazz.getName())) {
                try {
                    // getMethod finds only public methods and throws instead of returning null.
                    // The result is cast to Boolean, so wasInitialized must return a boolean.
                    final Method initMethod = child.getClass().getMethod("wasInitialized");
                    if (initMethod != null) {
                        isInitialized = (Boolean)initMethod.invoke(child);
                        LOG.trace(
                            "Object with class '{}' that has property initialized='{}'.",
                            clazz.getName(),
                            isInitialized
                        );
                    } else {
                        isInitialized = true;
                    }
                } catch (SecurityException e) {
                    LOG.trace("Initialized object of class '{}'. Publication id can be injected into it.", clazz.getName());
                    isInitialized = true;
                } catch (NoSuchMethodException e) {
                    LOG.trace("Initialized object of class '{}'. Publication id can be injected into it.", clazz.getName());
                    isInitialized = true;
                }
            } else {
                // A plain ArrayList is always considered to be initialized.
                isInitialized = true;
            }
        } else {
            // in case of clazz is null. Method getClass() never returns null. 
            isInitialized = true;
        }
        return isInitialized;
    }
}
