package com.ibm.rdci.surgery.util;

import java.lang.reflect.Method;

/**
 * Reflection and text helpers; the reflective calls throw what reflection throws.
 */
public class Util {
    /**
     * The line separator of this JVM.
     */
    public static final String newline = System.getProperty("line.separator");

    /**
     * Finds the class of the given name in the array, or null.
     */
    public static Class<?> findClass(Class<?>[] classes, String name) {
        for (Class<?> cls : classes) {
            // Exact binary name; the first match wins, though several loaders may define the same
            // name.
            if (cls.getName().equals(name)) {
                return cls;
            }
        }
        return null;
    }

    /**
     * Calls a public method without arguments on the object.
     */
    public static Object invokeObject(Object obj, String methodName) throws ReflectiveOperationException {
        // Looked up on the runtime class. A null obj throws NullPointerException.
        return invoke(obj.getClass(), obj, methodName, new Class<?>[0]);
    }

    /**
     * Calls a public method without arguments on the object and returns its int result.
     */
    public static Integer invokeInt(Object obj, String methodName) throws ReflectiveOperationException {
        // The method must return int or Integer, else ClassCastException.
        return (Integer) invokeObject(obj, methodName);
    }

    /**
     * Calls a public static method of the class without arguments.
     */
    public static Object invokeStaticObject(Class<?> cls, String methodName) throws ReflectiveOperationException {
        // A null receiver, as the method is static.
        return invoke(cls, null, methodName, new Class<?>[0]);
    }

    /**
     * Calls a public static method of the class without arguments and returns its int result.
     */
    public static Integer invokeStaticInt(Class<?> cls, String methodName) throws ReflectiveOperationException {
        return (Integer) invokeStaticObject(cls, methodName);
    }

    /**
     * Calls a public static method of the class with the given arguments and returns its String result.
     */
    public static String invokeStaticString(Class<?> cls, String methodName, Class<?>[] parameterTypes, Object... args) throws ReflectiveOperationException {
        // parameterTypes must match the declared types exactly for getMethod to find the method.
        return (String) invoke(cls, null, methodName, parameterTypes, args);
    }

    /**
     * Calls a public static method of the class without arguments and returns its String result.
     */
    public static String invokeStaticString(Class<?> cls, String methodName) throws ReflectiveOperationException {
        return (String) invokeStaticObject(cls, methodName);
    }

    /**
     * Looks the method up on the class and makes it accessible, as a host's implementation classes
     * are often not public.
     */
    private static Object invoke(Class<?> cls, Object obj, String methodName, Class<?>[] parameterTypes, Object... args) throws ReflectiveOperationException {
        // getMethod finds only public methods, inherited ones included. A failure inside the
        // method arrives as InvocationTargetException.
        Method method = cls.getMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(obj, args);
    }
}
