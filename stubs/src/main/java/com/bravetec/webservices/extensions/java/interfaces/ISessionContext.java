package com.bravetec.webservices.extensions.java.interfaces;

/**
 * Stand-in for the automation host's SDK: objects kept between the actions of one session.
 */
public interface ISessionContext
{
    Object get(String name);

    void put(String name, Object value);
}
