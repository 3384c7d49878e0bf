package com.lanvezo.pas.content.commons.util.reflection.interfaceReflection;

/**
 * Internal class to hold pairs of interfaces and their respective implementor
 * identifiers
 * 
 * @param <I>
 *            Interface this object is allowing
 * @param <C>
 *            Implementor this object supports
 */
class MapperClassPair<I, C> {
    Class<I> iFace;
    Class<C> impl;


    public MapperClassPair(Class<I> iFace, Class<C> impl) {
        this.iFace = iFace;
        this.impl = impl;
    }


    /**
     * Both classes are compared by identity, so same-named classes from different loaders are
     * distinct keys. This keeps equals consistent with hashCode.
     */
    public boolean equals(Object other) {
        if (!(other instanceof MapperClassPair))
            return false;
        MapperClassPair<?, ?> oMapper = (MapperClassPair<?, ?>) other;
        return iFace == oMapper.iFace && impl == oMapper.impl;
    }


    @Override
    public int hashCode() {
        // The hash is a sum, so (A,B) and (B,A) share a hash but stay unequal. Both fields must be
        // non-null.
        return iFace.hashCode() + impl.hashCode();
    }
}
