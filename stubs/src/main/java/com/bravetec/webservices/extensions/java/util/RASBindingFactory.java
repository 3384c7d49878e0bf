package com.bravetec.webservices.extensions.java.util;

import com.bravetec.webservices.extensions.java.types.RASBinding;

/**
 * Stand-in for the automation host's SDK: makes the bindings of an action template's inputs.
 */
public class RASBindingFactory
{
    public static RASBinding createEmptyRASBinding()
    {
        return createEmptyRASBinding(false, false);
    }

    public static RASBinding createEmptyRASBinding(boolean required, boolean encrypted)
    {
        return new RASBinding(required, encrypted, null);
    }

    public static RASBinding createStaticBinding(String value)
    {
        return new RASBinding(false, false, value);
    }
}
