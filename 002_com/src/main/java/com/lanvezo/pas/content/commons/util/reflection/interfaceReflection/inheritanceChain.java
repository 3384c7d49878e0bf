/*
 * Node in a two-way graph of types: each node maps its subtypes and its supertypes by Class, and
 * both maps stay null until the first link.
 */
package com.lanvezo.pas.content.commons.util.reflection.interfaceReflection;

import java.util.HashMap;
import java.util.Map;

class inheritanceChain<I> {

    Class<I> iFace;
    Map<Class<? extends I>, inheritanceChain<? extends I>> subClasses;
    Map<Class<?>, inheritanceChain<?>> superClasses;


    public inheritanceChain(Class<I> iFace) {
        this.iFace = iFace;
    }

    /**
     * Links both directions at once; relinking the same sub replaces its entries, and a sub can
     * gain several supers because superClasses is a map.
     */
    public <J extends I> void addSubClass(inheritanceChain<J> sub) {
        if (subClasses == null)
            subClasses = new HashMap<Class<? extends I>, inheritanceChain<? extends I>>();
        if (sub.superClasses == null)
            sub.superClasses = new HashMap<Class<?>, inheritanceChain<?>>();

        subClasses.put(sub.iFace, sub);
        sub.superClasses.put(iFace, this);

    }
}
