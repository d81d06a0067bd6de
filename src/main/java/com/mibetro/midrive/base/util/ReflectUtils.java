/*
 * Wraps reflection by class name: each call loads the class with Class.forName, finds the member
 * with getDeclaredField or getDeclaredMethod, makes it accessible, then reads, writes or invokes
 * it. The throwing variants let callers handle each failure, while setFieldValue and invokeStatic
 * print and swallow every exception.
 */
package com.mibetro.midrive.base.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches declared, possibly private or hidden, fields and methods of a class given by name. The
 * member must be declared by that class itself, not inherited. A null target means a static
 * member.
 */
public class ReflectUtils {

    public static Object getFieldValue(String className, Object target, String fieldName)
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        // A primitive field comes back boxed, e.g. an int as an Integer.
        return field.get(target);
    }

    /**
     * A failure is only printed, and the field keeps its value.
     */
    public static void setFieldValue(String className, Object target, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            // A boxed value is unwrapped for a primitive field; a value of the wrong type fails
            // and is only printed.
            field.set(target, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the method's result. An exception thrown by the method itself arrives wrapped in an
     * InvocationTargetException.
     */
    public static Object invokeMethod(String className, Object target, String methodName, Class[] parameterTypes, Object[] args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // parameterTypes must match the declaration exactly; a boxed type where a primitive is
        // declared is not found.
        Method method = Class.forName(className).getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        // args are unboxed and checked against the parameters, and a void method returns null.
        return method.invoke(target, args);
    }

    /**
     * Like invokeMethod, but a failure is only printed and null is returned.
     */
    public static Object invokeStatic(String className, Object target, String methodName, Class[] parameterTypes, Object[] args) {
        try {
            return invokeMethod(className, target, methodName, parameterTypes, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
