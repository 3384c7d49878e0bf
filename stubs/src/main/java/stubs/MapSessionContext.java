package stubs;

import java.util.HashMap;

import com.bravetec.webservices.extensions.java.interfaces.ISessionContext;

/**
 * Stand-in for the automation host's session: the objects that its actions keep between them, in
 * a map.
 */
public class MapSessionContext implements ISessionContext
{
    private final java.util.Map<String, Object> values = new HashMap<String, Object>();

    public Object get(String name)
    {
        return values.get(name);
    }

    public void put(String name, Object value)
    {
        values.put(name, value);
    }
}
