package com.bravetec.webservices.extensions.java.util;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.kerberos.KerberosTicket;

import com.bravetec.webservices.extensions.java.types.ActionRequest;

/**
 * Stand-in for the automation host's SDK: resolves an action's inputs. An input named with
 * addResolver goes through that resolver; the host's username and password resolvers, which look
 * values up in its credential store, stand here as resolvers that keep the value as given.
 */
public class ActionRequestUtils
{
    public interface Resolver
    {
        String resolve(Object value);
    }

    public static final Resolver usernameResolver = value -> value.toString();
    public static final Resolver passwordResolver = value -> value.toString();

    private static final java.util.Map<String, Resolver> resolvers = new ConcurrentHashMap<String, Resolver>();

    public static void addResolver(String name, Resolver resolver)
    {
        resolvers.put(name, resolver);
    }

    /** The input's value through its resolver, or null when the request has no such input. */
    public static String resolveStringParam(ActionRequest request, String name)
    {
        Object value = request.getParameters().map(name);
        if (value == null)
            return null;
        Resolver resolver = resolvers.get(name);
        return resolver == null ? value.toString() : resolver.resolve(value);
    }

    /**
     * The host's sign-in turns a password input into Kerberos tickets; the stand-in has no sign-in
     * and returns none.
     */
    public static Collection<KerberosTicket> collectKerberosTicketsFromPassword(ActionRequest request)
    {
        return Collections.emptyList();
    }
}
