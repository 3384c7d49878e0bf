package com.bravetec.dharma.commons.util;

/**
 * Stand-in for the maker's other library: array helpers.
 */
public class ArrayUtils
{
    /** The element at index, or null past either end. */
    public static <T> T getElement(T[] array, int index)
    {
        return (array == null || index < 0 || index >= array.length) ? null : array[index];
    }
}
