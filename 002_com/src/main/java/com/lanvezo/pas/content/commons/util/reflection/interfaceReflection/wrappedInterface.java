/*
 * Holds one interface's implementations keyed by version string, in a TreeMap so
 * getImplementations lists them in sorted version-string order, read-only. It also starts an
 * inheritanceChain node for the interface and keeps the interface map the caller passes in.
 */
package com.lanvezo.pas.content.commons.util.reflection.interfaceReflection;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

class wrappedInterface<I> {


    public wrappedInterface(Class<I> iFace, Map<Class<?>, wrappedInterface<?>> iFaceMap) {
        this.iFace = iFace;
        implementations = new TreeMap<String, MapperClassPair<I, ?>>();
        this.iFaceMap = iFaceMap;
        chain = new inheritanceChain<I>(iFace);
    }

    public <C> MapperClassPair<I, C> getImplementation(String version) {
        return (MapperClassPair<I, C>) implementations.get(version);

    }

    /**
     * The first registration for a version wins: a repeat returns false and leaves the stored pair
     * unchanged, and a null version throws NullPointerException from the TreeMap.
     */
    public <C> boolean addImplementation(String version, MapperClassPair<I, C> impl) {

        if (implementations.containsKey(version))
            return false;
        else
            implementations.put(version, impl);
        return true;
    }

    public Collection<MapperClassPair<I, ?>> getImplementations() {
        return Collections.unmodifiableCollection(implementations.values());
    }

    Class<I> iFace;
    inheritanceChain<I> chain;
    Map<String, MapperClassPair<I, ?>> implementations;
    Map<Class<?>, wrappedInterface<?>> iFaceMap;

}
