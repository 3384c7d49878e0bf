package com.bravetec.dharma.commons.util;

import java.util.Collection;

/**
 * Stand-in for the maker's other library: collection helpers.
 */
public class CollectionUtils
{
    public static boolean isEmpty(Collection<?> collection)
    {
        return collection == null || collection.isEmpty();
    }
}
