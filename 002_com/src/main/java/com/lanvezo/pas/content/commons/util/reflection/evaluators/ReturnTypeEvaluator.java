package com.lanvezo.pas.content.commons.util.reflection.evaluators;

import com.lanvezo.pas.content.commons.util.reflection.MethodEvaluator;

import java.lang.reflect.Method;

/**
 * Class that search on a method based on the return type of the method.
 * 
 * Note: If an argument is used for this object, both the return type and
 * arguments must match
 */
public class ReturnTypeEvaluator implements MethodEvaluator {
    private String cmpString;
    private Class<?>[] arguments;


    private ReturnTypeEvaluator() {
    }


    public ReturnTypeEvaluator(String compareTypeStr) {
        cmpString = compareTypeStr;
    }


    /**
     * Only the name is kept, so a same-named class from another class loader also matches.
     */
    public ReturnTypeEvaluator(Class<?> compareType) {
        this(compareType.getName());
    }


    public ReturnTypeEvaluator(String compareTypeStr, Class<?>[] args) {
        this(compareTypeStr);
        arguments = args;
    }


    public ReturnTypeEvaluator(Class<?> compareType, Class<?>[] args) {
        this(compareType);
        arguments = args;
    }


    /**
     * The return type is compared through Class.getName(), so a string argument must use that
     * form: "void", "int", "java.lang.String", or "[I" for int[]. Parameter types are compared by
     * identity, position by position.
     */
    public boolean matches(Method m) {
        if (m.getReturnType().getName().equals(cmpString)) {
            if (arguments == null)
                return true;
            if (arguments.length != m.getParameterTypes().length)
                return false;
            for (int i = 0; i < arguments.length; i++) {
                if (arguments[i] != m.getParameterTypes()[i])
                    return false;
            }
            return true;
        }
        return false;
    }

}
