/*
 * Matches a method by its exact name. When a class array is given, the parameter types must also
 * equal that array in order, and Class equality is identity.
 */
package com.lanvezo.pas.content.commons.util.reflection.evaluators;

import com.lanvezo.pas.content.commons.util.reflection.MethodEvaluator;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Class that will search for a method based on name and optionally the
 * arguments to it
 */
public class DefaultEvaluator implements MethodEvaluator {
    private String toMatch;
    private Class<?>[] arguments;


    private DefaultEvaluator() {
    }


    public DefaultEvaluator(String s) {
        assert s != null;
        this.toMatch = s;
    }


    /**
     * A given array becomes the required signature. new DefaultEvaluator("run", new Class<?>[0])
     * matches only a no-argument run(). The one-string constructor leaves arguments null, so it
     * accepts run with any parameters.
     */
    public DefaultEvaluator(String s, Class<?>... args) {
        this(s);
        arguments = args;
    }


    public boolean matches(Method m) {
        if (arguments == null)
            return m.getName().equals(toMatch);
        return m.getName().equals(toMatch) && Arrays.equals(m.getParameterTypes(), arguments);

    }


    /**
     * Compares two one-element arrays that hold the same Class and prints each result. Both print
     * true.
     */
    public static void main(String[] args) {
        try {
            Class<?>[] left = new Class<?>[] { Class.forName("java.util.Arrays") };
            Class<?>[] right = new Class<?>[] { Class.forName("java.util.Arrays") };
            System.out.println(Arrays.equals(left, right));
            System.out.println(Arrays.deepEquals(left, right));
        } catch (Exception e) {
        }
    }
}
