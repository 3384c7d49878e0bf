package com.lanvezo.pas.content.commons.util.reflection.evaluators;

import com.lanvezo.pas.content.commons.util.reflection.MethodEvaluator;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Provides the ability to evaluate any method for the filter on its arguments.
 * 
 * The more general use is to use the Class<?>[] form but for simplicity,
 * the String form is also provided.
 */
public class ArgumentEvaluator implements MethodEvaluator {
    String[] args;
    private boolean useSimple = false;
    Class<?>[] types;


    /**
     * Provides the ability to evaluate any method for the filter on its
     * arguments.
     * 
     * The more general use is to use the Class<?>[] form but for simplicity,
     * the String form is also provided.
     */
    public ArgumentEvaluator(String... argTypeNames) {
        assert argTypeNames != null;
        this.args = argTypeNames;
    }


    /**
     * Provides the ability to evaluate any method for the filter on its
     * arguments.
     * 
     * The more general use is to use the Class<?>[] form but for simplicity,
     * the String form is also provided.
     */
    public ArgumentEvaluator(boolean useSimpleNames, String... argTypeNames) {
        this(argTypeNames);
        this.useSimple = useSimpleNames;
    }


    /**
     * Provides the ability to evaluate any method for the filter on its
     * arguments.
     * 
     * The more general use is to use the Class<?>[] form but for simplicity,
     * the String form is also provided.
     */
    public ArgumentEvaluator(Class<?>... argTypes) {
        this.types = argTypes;
        this.args = null;
    }


    private ArgumentEvaluator() {
    }


    /**
     * Compares simple names such as "String" or "int[]" position by position, so classes from
     * different packages with the same simple name both match. A zero-length name list matches
     * only a method with no parameters.
     */
    private boolean simpleMatch(Method m) {
        Class<?>[] parmTypes = m.getParameterTypes();
        if ((parmTypes == null && args.length == 0) || (parmTypes.length == 0 && args.length == 0))
            return true;
        if (parmTypes.length != args.length)
            return false;
        for (int i = 0; i < args.length; i++) {
            String name = parmTypes[i].getSimpleName();
            if (!name.equals(args[i]))
                return false;
        }
        return true;
    }


    /**
     * Compares Class.getName() forms, so names must be given in binary form, e.g.
     * "java.util.Map$Entry" for a nested class and "[Ljava.lang.String;" for String[].
     */
    private boolean defaultMatch(Method m) {
        Class<?>[] params = m.getParameterTypes();
        if (params == null && args == null)
            return true;
        if (params.length != args.length)
            return false;
        for (int i = 0; i < args.length; i++) {
            String name = params[i].getName();
            if (!name.equals(args[i]))
                return false;
        }
        return true;
    }


    /**
     * The Class form takes precedence whenever types is set and needs the exact parameter types in
     * order. Boxing and subtypes do not count, so int does not match Integer.
     */
    public boolean matches(Method m) {
        if (types != null) {
            return Arrays.equals(m.getParameterTypes(), types);
        }
        if (!useSimple)
            return defaultMatch(m);
        else
            return simpleMatch(m);

    }

}
