package com.bravetec.webservices.extensions.java.types;

/**
 * Stand-in for the automation host's SDK: one named value of a Map.
 */
public class MapEntry
{
    private final String name;
    private Object value;

    public MapEntry(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    void setValue(Object value)
    {
        this.value = value;
    }
}
