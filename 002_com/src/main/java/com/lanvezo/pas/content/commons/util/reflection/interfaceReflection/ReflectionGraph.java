package com.lanvezo.pas.content.commons.util.reflection.interfaceReflection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class to hold all of the internal mapping logic for matching interfaces to
 * each other based on inheritance.
 */
@SuppressWarnings("unchecked")
public class ReflectionGraph {

    /**
     * Maps a MapperClassPair to its respective IInterfaceWrapper
     */
    private Map<MapperClassPair<?, ?>, IInterfaceWrapper<?, ?>> mainMap = new HashMap<MapperClassPair<?, ?>, IInterfaceWrapper<?, ?>>();
    /**
     * Maps a implementing class to its respective MapperClassPairs.
     */
    private Map<Class<?>, List<MapperClassPair<?, ?>>> implementedInterfaces = new HashMap<Class<?>, List<MapperClassPair<?, ?>>>();
    /**
     * Maps interface classes to the respective class will all implementations
     * and inheritance data.
     */
    private Map<Class<?>, wrappedInterface<?>> iFaceMap = new HashMap<Class<?>, wrappedInterface<?>>();


    /**
     * Retrieve the implementor class of the interface iFace for a version
     * string.
     * 
     * @param iFace
     *            The interface to retrieve the implementor from.
     * @param version
     *            the version to get the implementation of for the interface.
     * 
     * @return the implementation or null if none is found.
     */
    public <I, C> Class<C> getImplementation(Class<I> iFace, String version) {
        // Returns null without creating an entry when the interface was never registered.
        if (!iFaceMap.containsKey(iFace))
            return null;
        MapperClassPair<?, ?> pair = iFaceMap.get(iFace).getImplementation(version);
        if (pair == null)
            return null;
        return (Class<C>) pair.impl;
    }


    /**
     * Creates and stores an entry when none exists, so every call through here leaves iFace in
     * iFaceMap.
     */
    private <I> wrappedInterface<I> getWrappedInterface(Class<I> iFace) {
        if (!iFaceMap.containsKey(iFace))
            iFaceMap.put(iFace, new wrappedInterface<I>(iFace, iFaceMap));

        return (wrappedInterface<I>) iFaceMap.get(iFace);

    }


    private <C> List<MapperClassPair<?, ?>> getImplementationInterfaces(Class<C> impl) {
        if (!implementedInterfaces.containsKey(impl))
            implementedInterfaces.put(impl, new LinkedList<MapperClassPair<?, ?>>());
        return implementedInterfaces.get(impl);
    }


    public <I, C> IInterfaceWrapper<I, C> findReflector(I instance) {
        // Keyed by the runtime class of instance. A class that is no registered interface finds
        // nothing, and no entry is made for it.
        wrappedInterface<I> wrapped = (wrappedInterface<I>) iFaceMap.get(instance.getClass());
        if (wrapped == null)
            return null;
        Collection<MapperClassPair<I, ?>> list = wrapped.getImplementations();

        Iterator<MapperClassPair<I, ?>> iter = list.iterator();
        while (iter.hasNext()) {
            // Each pair listed here was put into mainMap by addNode, which records a pair in both
            // places.
            IInterfaceWrapper<I, ?> node = (IInterfaceWrapper<I, ?>) mainMap.get(iter.next());
            if (node.WrappedByMe(instance))
                return (IInterfaceWrapper<I, C>) node;
        }
        return null;
    }


    /**
     * Resolves the version to an implementation class, then searches by class. Returns null if
     * either step finds nothing.
     */
    public <I, C> IInterfaceWrapper<I, C> findReflectorFromClass(Class<I> iFace, String version) {
        wrappedInterface<I> vMap = (wrappedInterface<I>) iFaceMap.get(iFace);
        if (vMap == null)
            return null;
        MapperClassPair<?, ?> pair = vMap.getImplementation(version);
        if (pair == null)
            return null;
        Class<C> impl = (Class<C>) pair.impl;
        return findReflectorFromClass(iFace, impl);
    }


    /**
     * A null impl yields null. Otherwise an entry for iFace is created if absent.
     */
    public <I, C> IInterfaceWrapper<I, C> findReflectorFromClass(Class<I> iFace, Class<C> impl) {
        if (impl == null)
            return null;
        wrappedInterface<I> wrapped = (wrappedInterface<I>) getWrappedInterface(iFace);
        Collection<MapperClassPair<I, ?>> list = wrapped.getImplementations();

        Iterator<MapperClassPair<I, ?>> iter = list.iterator();
        while (iter.hasNext()) {
            IInterfaceWrapper<I, ?> node = (IInterfaceWrapper<I, ?>) mainMap.get(iter.next());
            if (node.wrappedByMe(iFace, impl))
                return (IInterfaceWrapper<I, C>) node;
        }
        return null;
    }


    public <I, C> Class<I> findInterfaceFromImplementationClass(Class<C> wrapped) {
        if (findPairFromImplementationClass(wrapped) == null)
            return null;
        else
            return (Class<I>) findPairFromImplementationClass(wrapped).iFace;
    }


    /**
     * Picks the most specific interface. For example, an impl registered under Collection and List
     * gives List in either order. Under List and Set, which are unrelated, the result is null.
     */
    public <I, C> MapperClassPair<I, C> findPairFromImplementationClass(Class<C> wrapped) {
        List<MapperClassPair<?, ?>> interfaces = implementedInterfaces.get(wrapped);
        if (interfaces == null || interfaces.size() == 0)
            return null;
        Iterator<MapperClassPair<?, ?>> iter = interfaces.iterator();
        MapperClassPair<?, ?> best = iter.next();
        // keep the most specific interface; unrelated interfaces make the result ambiguous
        while (iter.hasNext()) {
            MapperClassPair<?, ?> curr = iter.next();
            if (best.iFace.isAssignableFrom(curr.iFace)) {
                best = curr;
            } else if (!curr.iFace.isAssignableFrom(best.iFace)) {
                return null;
            }
        }
        return (MapperClassPair<I, C>) best;
    }


    public <I, C> IInterfaceWrapper<I, C> findReflectorFromImplementationClass(Class<C> wrapped) {
        if (findPairFromImplementationClass(wrapped) == null)
            return null;
        else
            return (IInterfaceWrapper<I, C>) mainMap.get(findPairFromImplementationClass(wrapped));
    }


    /**
     * Registers iFace and, recursively, every super-interface, adding iFace's chain beneath each
     * parent so lookups can walk down from a parent. Shared parents are visited once per path.
     */
    private <J, I extends J> inheritanceChain<I> addToInheritanceChains(Class<I> iFace) {

        Class<?>[] iFaces = iFace.getInterfaces();
        inheritanceChain<I> chain = getChain(iFace, true);
        for (int count = 0; count < iFaces.length; count++) {
            inheritanceChain<J> sub = (inheritanceChain<J>) addToInheritanceChains(iFaces[count]);
            sub.addSubClass(chain);
        }
        return chain;
    }


    /**
     * Returns false and changes nothing if the pair already exists, so the first wrapper stays.
     * The same impl under several interfaces appends pairs that findPairFromImplementationClass
     * later resolves.
     */
    public <I, C> boolean addNode(Class<I> iFace, Class<C> impl, String version,
            IInterfaceWrapper<I, C> wrapper) {
        MapperClassPair<I, C> pair = new MapperClassPair<I, C>(iFace, impl);
        if (mainMap.containsKey(pair))
            return false;
        mainMap.put(pair, wrapper);
        getWrappedInterface(iFace).addImplementation(version, pair);
        getImplementationInterfaces(impl).add(pair);
        addToInheritanceChains(iFace);
        return true;
    }


    /**
     * Tries the exact pair first, then searches sub-interfaces, so a wrapper registered for a more
     * specific interface can serve a request for its parent. A null impl yields null.
     */
    public <I, C> IInterfaceWrapper<I, C> getNode(Class<I> iFace, Class<C> impl) {
        if (impl == null)
            return null;
        IInterfaceWrapper<I, C> found = getNode(new MapperClassPair<I, C>(iFace, impl));
        if (found == null) {
            inheritanceChain<I> chain = getChain(iFace, false);
            if (chain != null && chain.subClasses != null) {
                Iterator<Class<? extends I>> iter = chain.subClasses.keySet().iterator();
                while (found == null && iter.hasNext()) {
                    found = getNode((Class<I>) iter.next(), impl);
                }
            }
        }
        return found;
    }


    /**
     * Get the chain for iFace. If add is true then create the chain.
     */
    private <I> inheritanceChain<I> getChain(Class<I> iFace, boolean add) {
        // With add false nothing is created, and an unknown interface gives null.
        wrappedInterface<I> wrapped = add ? getWrappedInterface(iFace) : (wrappedInterface<I>) iFaceMap
                .get(iFace);
        if (wrapped == null)
            return null;

        inheritanceChain<I> chain = wrapped.chain;
        return chain;
    }


    /**
     * Searches depth-first through sub-interfaces. The first hit in keySet iteration order wins
     * when several sub-interfaces have the impl.
     */
    private <I, C> IInterfaceWrapper<I, C> getNode(MapperClassPair<I, C> pair) {
        if (mainMap.containsKey(pair))
            return (IInterfaceWrapper<I, C>) mainMap.get(pair);
        inheritanceChain<I> chain = getChain(pair.iFace, false);
        if (chain == null || chain.subClasses == null)
            return null;
        Iterator<Class<? extends I>> iter = chain.subClasses.keySet().iterator();
        while (iter.hasNext()) {
            MapperClassPair<I, C> newPair = new MapperClassPair<I, C>((Class<I>) iter.next(), pair.impl);
            IInterfaceWrapper<I, C> reflector = getNode(newPair);
            if (reflector != null) {
                return reflector;
            }
        }

        return null;
    }


    /**
     * Precondition: iFace has been registered through addNode. A version with no implementation
     * gives null.
     */
    public <I, C> IInterfaceWrapper<I, C> getNode(Class<I> iFace, String version) {
        MapperClassPair<I, C> pair = (MapperClassPair<I, C>) iFaceMap.get(iFace).getImplementation(version);
        return pair == null ? null : getNode(pair);
    }
}
