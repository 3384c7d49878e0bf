/*
 * Base for wrappers that present an implementation class C through a dynamic proxy of interface I,
 * with wrap left to subclasses. An object counts as wrapped when it is a java.lang.reflect.Proxy
 * whose handler is a WrapperInvocationHandler, and unwrapping asks that handler for the object it
 * holds. Constructor passes its arguments through the shared service for this version. It then
 * picks a public constructor of the implementation whose parameter types accept the values, and
 * wraps the new instance. The argumentsMatch overloads decide that fit.
 */
package com.lanvezo.pas.content.commons.util.reflection.interfaceReflection;

import com.lanvezo.pas.content.commons.util.reflection.InterfaceReflectorService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class to be the backend for all proxy based wrapper classes. Makes
 * the maintenance of the varies wrappers a little easier and pushes all of the
 * reflectionGraph delegation methods into this class.
 */
public abstract class AbstractProxyWrapper<I, C> implements IInterfaceWrapper<I, C> {

    /**
     * Proxies must use a handler of this type, which links each proxy back to the wrapper that
     * made it and to the object it wraps.
     */
    public interface WrapperInvocationHandler<I, C> extends InvocationHandler {

        public AbstractProxyWrapper<I, C> getWrapperService();


        public C unwrap();
    }


    protected InterfaceReflectorService service;
    protected Class<I> wrapped;
    protected Class<C> impl;
    protected String version;


    public AbstractProxyWrapper(InterfaceReflectorService service, Class<I> wrapped, Class<C> impl,
            String version) {
        this.service = service;
        this.wrapped = wrapped;
        this.impl = impl;
        this.version = version;
    }


    /**
     * True for any proxy whose handler is a WrapperInvocationHandler, whichever wrapper made it.
     * WrappedByMe narrows this to one wrapper instance.
     */
    public static boolean isWrappedByChild(Object wrapped) {
        if (wrapped instanceof Proxy) {
            if (Proxy.getInvocationHandler(wrapped) instanceof WrapperInvocationHandler)
                return true;
        }
        return false;
    }


    /**
     * Precondition: isWrappedByChild(wrapped) is true. Proxy.getInvocationHandler throws
     * IllegalArgumentException for a non-proxy, and the cast fails for any other handler type.
     */
    public static Object unwrapChild(Object wrapped) {
        WrapperInvocationHandler<?, ?> handler = (WrapperInvocationHandler) Proxy
                .getInvocationHandler(wrapped);
        return handler.unwrap();
    }


    public boolean WrappedByMe(I wrapped) {
        if (wrapped instanceof Proxy
                && Proxy.getInvocationHandler(wrapped) instanceof WrapperInvocationHandler) {
            if (((WrapperInvocationHandler) Proxy.getInvocationHandler(wrapped))
                    .getWrapperService() == this)
                return true;
        }
        return false;
    }


    /**
     * Both classes are compared by identity.
     */
    public boolean wrappedByMe(Class<I> wrapper, Class<?> implementation) {
        return wrapper == wrapped && impl == implementation;
    }


    /**
     * The argument is not consulted; every class maps to the single impl this wrapper holds.
     */
    public Class<C> unwrapClass(Class<I> wrapper) {
        return impl;
    }


    @SuppressWarnings("unchecked")
    public C unwrap(I wrapped) {
        WrapperInvocationHandler<?, ?> handler = (WrapperInvocationHandler) Proxy
                .getInvocationHandler(wrapped);
        return (C) handler.unwrap();
    }


    @SuppressWarnings("unchecked")
    public I Constructor(Object[] args, Class<C> implementation) throws InstantiationException,
            IllegalAccessException, InvocationTargetException {
        // Matching and the constructor call both use the array returned by service.unwrap, not
        // args itself.
        Object[] unwrapped = service.unwrap(args, version);
        Constructor<?>[] constructors = implementation.getConstructors();
        // The first public constructor whose parameter count and types accept the values is used.
        // getConstructors returns them in no specified order, so when two constructors fit, the
        // choice is not fixed.
        for (int count = 0; count < constructors.length; count++) {
            Constructor curr = constructors[count];
            Class<?>[] params = curr.getParameterTypes();
            if (params.length == unwrapped.length) {
                if (argumentsMatch(params, unwrapped)) {
                    return wrap(curr.newInstance(unwrapped));
                }
            }
        }
        // The cause is an Error whose message names the class and the runtime types of the values.
        throw new InvocationTargetException(
                new Error("No costructor exists for: " + implementation.getCanonicalName()
                        + " with argument types: " + toTypeString(unwrapped)));
    }


    /**
     * Joins the runtime class names with commas, e.g. "java.lang.String,java.lang.Integer", and
     * "null" for a null value. An empty array gives "".
     */
    private static String toTypeString(Object[] params) {
        String serialized = "";
        for (int count = 0; count < params.length; count++) {
            String type = params[count] == null ? "null" : params[count].getClass().getName();
            if (count == 0)
                serialized = type;
            else
                serialized = serialized + "," + type;
        }
        return serialized;
    }


    /**
     * Checks whether the given values fit the parameter types; null values
     * match any type.
     */
    @SuppressWarnings("unchecked")
    private static boolean argumentsMatch(Class<?>[] args, Object[] params) {
        // A null array counts as empty: null against a zero-length array matches, but null against
        // a non-empty array does not.
        if (args == null || params == null) {
            if ((args == null || args.length == 0) && (params == null || params.length == 0))
                return true;
            else
                return false;
        }

        if (params.length != args.length) {
            return false;

        }
        for (int count = 0; count < args.length; count++) {
            // A null value fits any parameter type. For example, types (int, String) with values
            // (Integer 5, null) match: int through the wrapper table and String through this skip.
            if (params[count] == null)
                continue;
            if (!argumentsMatch(args[count], params[count].getClass()))
                return false;
        }
        return true;
    }


    protected static boolean argumentsMatch(Class<?>[] args, Class<?>[] params) {
        if (args == null || params == null) {
            if ((args == null || args.length == 0) && (params == null || params.length == 0))
                return true;
            else
                return false;
        }

        if (params.length != args.length) {
            return false;

        }
        for (int count = 0; count < args.length; count++) {
            if (params[count] == null)
                continue;
            if (!argumentsMatch(args[count], params[count]))
                return false;
        }
        return true;
    }

    /**
     * Filled once in the static block and only read afterwards. Its keys are the eight primitive
     * types.
     */
    private static Map<Class<?>, Class<?>> primitiveWrappers = new HashMap<Class<?>, Class<?>>();
    static {
        primitiveWrappers.put(int.class, Integer.class);
        primitiveWrappers.put(long.class, Long.class);
        primitiveWrappers.put(double.class, Double.class);
        primitiveWrappers.put(float.class, Float.class);
        primitiveWrappers.put(byte.class, Byte.class);
        primitiveWrappers.put(short.class, Short.class);
        primitiveWrappers.put(boolean.class, Boolean.class);
        primitiveWrappers.put(char.class, Character.class);
    }


    /**
     * Checks whether a value of type params can be passed as args, allowing
     * primitive/wrapper pairs and arrays of matching component types.
     */
    static public boolean argumentsMatch(Class<?> args, Class<?> params) {
        // args is the declared type and params the value's type, so a subtype passes: args Number
        // with params Integer is true. The wrapper checks run both ways, so int/Integer and
        // Integer/int pass, but int/Long does not.
        if (args.isAssignableFrom(params))
            return true;
        if (primitiveWrappers.containsKey(args))
            if (primitiveWrappers.get(args) == params)
                return true;
        if (primitiveWrappers.containsKey(params))
            if (primitiveWrappers.get(params) == args)
                return true;

        // Arrays match when their component types do, checked recursively, so a declared int[]
        // accepts an Integer[].
        if (args.isArray() && params.isArray()) {
            return argumentsMatch(args.getComponentType(), params.getComponentType());
        }
        return false;

    }

}
