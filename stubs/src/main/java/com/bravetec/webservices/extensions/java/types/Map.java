package com.bravetec.webservices.extensions.java.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the automation host's SDK: named values in the order they were added. Adding a name
 * already held replaces its value in place.
 */
public class Map
{
    private final List<MapEntry> entries = new ArrayList<MapEntry>();

    public void add(String name, Object value)
    {
        for (MapEntry entry : entries)
        {
            if (entry.getName().equals(name))
            {
                entry.setValue(value);
                return;
            }
        }
        entries.add(new MapEntry(name, value));
    }

    /** The value held under name, or null. */
    public Object map(String name)
    {
        for (MapEntry entry : entries)
        {
            if (entry.getName().equals(name))
                return entry.getValue();
        }
        return null;
    }

    public MapEntry[] getEntries()
    {
        return entries.toArray(new MapEntry[0]);
    }
}
