package com.lanvezo.pas.content.commons.util.reflection.interfaceReflection;

import com.lanvezo.pas.content.commons.util.reflection.InterfaceReflectorService;
import com.lanvezo.pas.content.commons.util.reflection.MethodEvaluator;
import com.lanvezo.pas.content.commons.util.reflection.ReflectionUtil;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps any class using a Dynamic Proxy implementing the interface.  The difficultly is getting the unwrapped
 * object back out, but the invocation handler has a method to do that
 */
public class SimpleProxyWrapper<I, C> extends AbstractProxyWrapper<I, C> {

    private Class<I> interfaceToReflect;

    public SimpleProxyWrapper(Class<I> interfaceToReflect, Class<C> impl, InterfaceReflectorService service, String version) {
        super(service, interfaceToReflect, impl, version);
        this.interfaceToReflect = interfaceToReflect;
    }

    /**
     * Each call builds a new proxy that implements only interfaceToReflect and is defined by this
     * class's class loader. The cast to C is unchecked, so nothing here checks the type of toWrap.
     */
    public I wrap(Object toWrap) {
        InvocationHandler handler = new InterfaceInvocationHandler<I, C>((C) toWrap, service, this);
        return (I) Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class<?>[]{interfaceToReflect}, handler);
    }


    /**
     * Forwards each proxy call to the wrapped object. Arguments are unwrapped on the way in, and
     * array or interface results are rewrapped on the way out. unwrap() gives back the original
     * object.
     */
    private static class InterfaceInvocationHandler<I, C> implements WrapperInvocationHandler {
        C toWrap;
        InterfaceReflectorService service;
        SimpleProxyWrapper<I, C> reflector;

        public InterfaceInvocationHandler(C impl, InterfaceReflectorService service, SimpleProxyWrapper<I, C> reflector) {
            this.toWrap = impl;
            this.service = service;
            this.reflector = reflector;
        }


        public AbstractProxyWrapper<I, C> getWrapperService() {
            return reflector;
        }

        public C unwrap() {

            return toWrap;
        }

        /**
         * Returns a new array of wrappers for impl's elements. Nested arrays recurse on the
         * component type, and null elements, rows of a nested array among them, stay null. Any
         * failure, including one in a recursive call, is rethrown as InvocationTargetException.
         */
        public <J, K> J[] fixArray(Class<J> iFace, K[] impl) throws InvocationTargetException {
            try {


                J[] objects;
                Class<?> unWrappedComponentType = iFace;
                // An Object component type says nothing useful, so the element type comes from the
                // interface the service maps impl's component type to.
                if (iFace == Object.class) {
                    unWrappedComponentType = impl.getClass().getComponentType();
                    unWrappedComponentType = service.getInterfaceFromImplementationClass(unWrappedComponentType);
                    // If no interface is mapped, impl's own component type is used.
                    if (unWrappedComponentType == null)
                        unWrappedComponentType = impl.getClass().getComponentType();
                    objects = (J[]) Array.newInstance(unWrappedComponentType, impl.length);
                } else {
                    objects = (J[]) Array.newInstance(iFace, impl.length);
                }
                for (int count = 0; count < objects.length; count++) {
                    if (iFace.isArray() && impl[count] != null) {
                        if (impl[count].getClass().isArray())
                            objects[count] = (J) fixArray(iFace.getComponentType(), (Object[]) impl[count]);
                        else
                            objects[count] = ((SimpleProxyWrapper<J, ?>) (service.getDefinedReflector(iFace, impl[count].getClass()))).wrap(impl[count]);
                    } else {
                        if (impl[count] == null) {
                            objects[count] = null;
                        } else {
                            try {

                                IInterfaceWrapper<?, ?> wrapper = service.getDefinedReflector(unWrappedComponentType, impl[count].getClass());
                                objects[count] = (J) wrapper.wrap(impl[count]);

                            } catch (UndefinedReflectionRequestException e) {
                                objects[count] = (J) service.wrap(impl[count]);
                            }
                        }
                    }
                }
                return objects;
            } catch (Exception e) {
                throw new InvocationTargetException(e, "Unable to wrap array return type");
            }

        }

        /**
         * The arguments on the method are unwrapped if they have a mapping, using the version passed into the
         * constructor of the reflector.  An evaluator is manually instantiated and passed the method name and the
         * unwrapped parameter types so that the matching overload on the base implementation (wrapped) is invoked.
         */
        public Object invoke(Object proxy, final Method method, Object[] args)
                throws Throwable {


            //unwrap the arguments for the version of the reflector
            Object[] unWrapped = service.unwrap(args, reflector.version);
            // A null result, as for a no-argument call, is treated as zero arguments.
            if (unWrapped == null) {
                unWrapped = new Object[0];
            }
            //map the arguments to the unwrapped arguments and give them to the method evaluator
            final Class<?>[] paramTypes = new Class[unWrapped.length];
            // Overloads are matched on the runtime classes of the unwrapped arguments. A null
            // argument has no class, so the interface method's declared parameter type, unwrapped
            // for this version, is used in its place.
            for (int count = 0; count < unWrapped.length; count++) {
                if (unWrapped[count] != null)
                    paramTypes[count] = unWrapped[count].getClass();
                else
                    paramTypes[count] = (Class<?>) service.unwrap(method.getParameterTypes()[count], reflector.version);
            }
            // Matches by name and argumentsMatch only, so the target method's declared types may
            // differ from the interface method's.
            MethodEvaluator evaluator = new MethodEvaluator() {

                public boolean matches(Method m) {
                    if (!m.getName().equals(method.getName())) {
                        return false;
                    }
                    Class<?>[] toMatch = m.getParameterTypes();
                    return argumentsMatch(toMatch, paramTypes);
                }
            };
            //invoke
            Object o = null;
            try {
                o = ReflectionUtil.invokeMethod(evaluator, toWrap, unWrapped);
            }
            // What the wrapped method throws reaches the caller as it was thrown.
            catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            //if we cant find a matching method just throw a no suchmethodexception
            catch (NoSuchMethodException e) {
                throw new NoSuchMethodException(method.getName());

            }
            //if the output is an array or interface then we need to wrap it in its proper type
            Class<?> toReturn = method.getReturnType();
            // Only interface and array return types are rewrapped. A null result passes through as
            // it is.
            if (o != null && (toReturn.isInterface() || toReturn.isArray())) {
                // An array result whose class differs from the declared type, or whose element
                // type is Object at any depth, has its elements wrapped one by one.
                if (toReturn.isArray() && (!o.getClass().equals(toReturn) || isObjectArray(o.getClass())) && o.getClass().isArray())
                    o = fixArray(toReturn.getComponentType(), (Object[]) o);
                // A result already of the declared type, or declared as an Object array, is
                // returned unchanged. Any other result goes through the reflector defined for the
                // declared type and its class.
                if (o.getClass().equals(toReturn) || isObjectArray(toReturn)) {
                    return o;
                } else {
                    try {
                        return ((SimpleProxyWrapper<Object, ?>) (service.getDefinedReflector(toReturn, o.getClass()))).wrap(o);
                    } catch (Exception e) {
                        throw new InvocationTargetException(e);
                    }
                }
            } else {
                // For a declared Object return, no interface type is known, so the service's
                // generic wrap decides.
                if (toReturn == Object.class && o != null)
                    return service.wrap(o);
                else
                    return o;
            }
        }

    }

    /**
     * True for Object[] and for arrays of arrays that end in Object, such as Object[][]. False for
     * String[] and for non-arrays.
     */
    private static boolean isObjectArray(Class<?> cls) {
        if (cls.isArray() && cls.getComponentType() != null) {
            if (cls.getComponentType() == Object.class) {
                return true;
            }
            if (cls.getComponentType().isArray()) {

                return isObjectArray(cls.getComponentType());
            } else
                return false;
        } else
            return false;
    }


}
