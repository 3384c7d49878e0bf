package com.lanvezo.pas.content.commons.util.reflection.evaluators;

import com.lanvezo.pas.content.commons.util.reflection.MethodEvaluator;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Class that will search for a method based on a regular expression against its
 * name.
 * 
 * If an array of classes used as the arguments, a full match of all arguments
 * to the arguments of the method is required
 */
public class RegexEvaluator implements MethodEvaluator {
    private Pattern pattern;
    private Class<?>[] arguments;


    public RegexEvaluator(Pattern regexPattern) {
        this.pattern = regexPattern;
    }


    /**
     * Pattern.compile throws PatternSyntaxException for an invalid expression, so a bad pattern
     * fails here rather than during matching.
     */
    public RegexEvaluator(String regexPatternString) {
        this(Pattern.compile(regexPatternString));
    }


    public RegexEvaluator(Pattern regexPattern, Class<?>[] arguments) {
        this(regexPattern);
        this.arguments = arguments;
    }


    private RegexEvaluator() {
    }


    /**
     * The whole name must match (matches, not find). For example, "get.*" matches "getName", but
     * "Name" does not. Parameter types are then compared by identity, so an Object parameter does
     * not match String.
     */
    public boolean matches(Method m) {
        Matcher matcher = pattern.matcher(m.getName());
        if (matcher.matches()) {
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
