package com.bravetec.webservices.extensions.java.types;

/**
 * Stand-in for the automation host's SDK: how an input of an action template is bound.
 */
public class RASBinding
{
    public boolean assignFrom = true;
    public boolean assignTo = true;
    final boolean required;
    final boolean encrypted;
    final String staticValue;

    public RASBinding(boolean required, boolean encrypted, String staticValue)
    {
        this.required = required;
        this.encrypted = encrypted;
        this.staticValue = staticValue;
    }
}
