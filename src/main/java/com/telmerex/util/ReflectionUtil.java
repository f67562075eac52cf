package com.telmerex.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates instances of classes named in configuration.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * Creates an instance of the named class, which must be a subtype of the given type, with the constructor
     * that takes the given arguments.
     */
    public static Object loadClassInstance(String className, Class<?> type, Object[] arguments) throws TelmerexReflectionException {
        Class<?> instanceClass = loadClass(className, type);
        for (Constructor<?> constructor : instanceClass.getConstructors()) {
            if (accepts(constructor.getParameterTypes(), arguments)) {
                return newInstance(constructor, arguments);
            }
        }
        throw new TelmerexReflectionException("No constructor of " + className + " takes " + arguments.length + " such arguments");
    }

    /**
     * Creates an instance of the named class with the constructor that takes one argument of the given type.
     */
    public static Object loadClassInstanceWithType(String className, Class<?> type, Class<?> argumentType, Object argument)
            throws TelmerexReflectionException {
        return loadClassInstanceWithTypes(className, type, new Class<?>[] {argumentType}, new Object[] {argument});
    }

    /**
     * Creates an instance of the named class with the constructor that takes exactly the given argument types.
     */
    public static Object loadClassInstanceWithTypes(String className, Class<?> type, Class<?>[] argumentTypes, Object[] arguments)
            throws TelmerexReflectionException {
        try {
            return newInstance(loadClass(className, type).getConstructor(argumentTypes), arguments);
        } catch (NoSuchMethodException e) {
            throw new TelmerexReflectionException("No such constructor in " + className, e);
        }
    }

    private static Class<?> loadClass(String className, Class<?> type) throws TelmerexReflectionException {
        try {
            Class<?> loaded = Class.forName(className, true, type.getClassLoader());
            if (!type.isAssignableFrom(loaded)) {
                throw new TelmerexReflectionException(className + " is not a " + type.getName());
            }
            return loaded;
        } catch (ClassNotFoundException e) {
            throw new TelmerexReflectionException("Class " + className + " not found", e);
        }
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] arguments) {
        if (parameterTypes.length != arguments.length) {
            return false;
        }
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] != null && !wrap(parameterTypes[i]).isInstance(arguments[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return java.lang.invoke.MethodType.methodType(type).wrap().returnType();
    }

    private static Object newInstance(Constructor<?> constructor, Object[] arguments) throws TelmerexReflectionException {
        try {
            return constructor.newInstance(arguments);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new TelmerexReflectionException("Unable to create an instance of " + constructor.getDeclaringClass().getName(), e);
        }
    }
}
