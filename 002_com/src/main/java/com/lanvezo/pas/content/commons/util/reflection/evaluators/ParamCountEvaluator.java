package com.lanvezo.pas.content.commons.util.reflection.evaluators;

import com.lanvezo.pas.content.commons.util.reflection.MethodEvaluator;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Class that will only evaluate a certain number of args and optionally the
 * exact arguments to make sure it is a certain method
 */
public class ParamCountEvaluator implements MethodEvaluator {
    private int paramcount;
    private Class<?>[] arguments;


    private ParamCountEvaluator() {
    }


    public ParamCountEvaluator(int i) {
        this.paramcount = i;
    }


    /**
     * args must be non-null. Its length becomes the expected parameter count.
     */
    public ParamCountEvaluator(Class<?>[] args) {
        this(args.length);
        arguments = args;
    }


    public ParamCountEvaluator(int i, Class<?>[] args) {
        this(args);

    }


    /**
     * Without an argument array only the count is compared. With one, the types must be equal in
     * order, which also fixes the count.
     */
    public boolean matches(Method m) {
        if (arguments == null)
            return m.getParameterTypes().length == paramcount;
        else
            return Arrays.equals(m.getParameterTypes(), arguments);
    }
}
