package com.lanvezo.pas.content.commons.util.reflection.interfaceReflection;

import java.lang.reflect.InvocationTargetException;

/**
 * Main driver for all interface interactions and comparisons. Input is
 * maintained in the templating such that low level mistakes do not happen.
 * 
 * @param <I>
 *            Interface that c extends and i is defined on
 * @param <C>
 *            Implementation of the interface that i is defined on.
 */
public interface IInterfaceWrapper<I, C> {

    /**
     * Returns the implementation object presented as the interface type I.
     */
    public I wrap(Object implementation);


    /**
     * Builds a new implementation from args and returns it as I.
     */
    public I Constructor(Object[] args, Class<C> c) throws InstantiationException,
            IllegalAccessException, InvocationTargetException, Exception;


    public C unwrap(I instance);


    /**
     * Checks an instance. wrappedByMe, which differs only in letter case, checks an interface and
     * implementation class pair.
     */
    public boolean WrappedByMe(I instance);


    public boolean wrappedByMe(Class<I> instance, Class<?> implementation);


    public Class<C> unwrapClass(Class<I> wrapper);
}
