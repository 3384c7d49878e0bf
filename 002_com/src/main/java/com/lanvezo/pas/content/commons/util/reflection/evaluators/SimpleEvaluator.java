/*
 * Matches a method whose name both starts with start and ends with end. When arguments is set, the
 * parameter types must also equal it element by element, in order.
 */
package com.lanvezo.pas.content.commons.util.reflection.evaluators;

import com.lanvezo.pas.content.commons.util.reflection.MethodEvaluator;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Search for a method based on the starting and ending name and optionally the
 * arguments
 */
public class SimpleEvaluator implements MethodEvaluator {
    private String start;
    private String end;
    private Class<?>[] arguments;


    private SimpleEvaluator() {
    }


    public SimpleEvaluator(String start, String end) {
        this.start = start;
        this.end = end;
    }


    public SimpleEvaluator(String start, String end, Class<?>[] arguments) {
        this(start, end);
        this.arguments = arguments;
    }


    public boolean matches(Method m) {
        // The two tests are independent, so the ends may overlap. Start "getN" and end "Name" both
        // match "getName", and an empty string passes every name.
        if (m.getName().startsWith(start) && m.getName().endsWith(end)) {
            if (arguments != null)
                return Arrays.equals(arguments, m.getParameterTypes());
            else
                return true;
        }
        return false;
    }

}
