/*
 * Static helpers that select public methods through a MethodEvaluator and invoke the first match,
 * find a loaded package by name, and load classes by name. Method lookup runs from a class or
 * object to its public methods, through the evaluator filter, to Method.invoke on the first match.
 * The name-based variants wrap the name in a DefaultEvaluator and take the same path. Class
 * loading tries the thread context loader before the default one, and prefix search repeats that
 * for each candidate package.
 */
package com.lanvezo.pas.content.commons.util.reflection;

import com.lanvezo.pas.content.commons.util.reflection.evaluators.DefaultEvaluator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class ReflectionUtil {

  
  /**
   * getMethod sees only public methods, inherited ones included, and throws instead of returning
   * null when none fits; any exception, including the NullPointerException from a null obj, yields
   * false.
   */
  public static boolean methodExists(Object obj, String methodName, Class[] parameterTypes){
    boolean exists = false;
    try {
      Method method = obj.getClass().getMethod(methodName, parameterTypes);
      if(method != null) exists = true;
    } catch (Exception e) {
      exists = false;
    }
    return exists;
  }
  
  public static <T> Method[] findMethod(MethodEvaluator evaluator, T obj) {
    return findMethod(evaluator, obj.getClass());
  }

  public static Package findPackage(String name) throws Exception {
    Package pack = null;

    // Only packages known to this class's loader and its ancestors are searched; the loop does not
    // stop on a match, so if a name repeats the last one wins.
    Package[] known = Package.getPackages();
    for (int count = 0; count < known.length; count++)
      if (known[count].getName().equals(name)) pack = known[count];

    if (pack == null) throw new Exception("The package: " + name
        + " could not be found");

    return pack;
  }

  public static <T> Method[] findMethod(MethodEvaluator evaluator,
      Class<T> toSearch) {
    // use standard reflection api;
    Method methods[] = toSearch.getMethods();

    return findMethod(evaluator, methods);
  }

  public static <T> Method[] findMethod(MethodEvaluator evaluator,
      Method[] methods) {
    ArrayList<Method> found = new ArrayList<Method>();
    // use standard reflection api;

    for (int count = 0; count < methods.length; count++)
      if (evaluator.matches(methods[count])) found.add(methods[count]);

    // Matches keep the order of the input array; no match gives an empty array, never null.
    return found.toArray(new Method[found.size()]);
  }

  public static <T> Method[] findMethods(MethodEvaluator evaluator,
      Class<T> toSearch, HashMap<Class<?>, Method[]> cache) {
    // The cache is keyed by class alone, so a later call for a cached class gets the stored result
    // whatever evaluator it passes; share one map only among calls using an equivalent evaluator.
    if (!cache.containsKey(toSearch)) cache.put(toSearch, findMethod(evaluator,
        toSearch));

    return cache.get(toSearch);

  }

  public static Class<?> loadClass(String className) {
    Class<?> c = null;
    try {
      // Tries the context loader first and initialises the class; on ClassNotFoundException it
      // retries with the loader that defined ReflectionUtil, and if both fail the result is null
      // instead of an exception.
      c = Class.forName(className, true, Thread.currentThread()
          .getContextClassLoader());
    } catch (ClassNotFoundException e) {

      // fall back to the default class loader

      try {
        c = Class.forName(className);
      } catch (ClassNotFoundException e1) {
        // class not found
      }
    }

    return c;
  }

  public static Class<?> findAndLoadClass(String classSimpleName,
      String... prefixes) {

    Class<?> c = null;

    assert prefixes != null;

    for (int i = 0; i < prefixes.length; i++) {

      // A prefix that already ends in a dot is used as is, so for Foo both "a.b." and "a.b" try
      // "a.b.Foo".
      if (prefixes[i].endsWith(".")) {

        c = ReflectionUtil.loadClass(prefixes[i] + classSimpleName);
      } else {

        c = ReflectionUtil.loadClass(prefixes[i] + "." + classSimpleName);
      }

      // The first prefix that loads wins; with no prefixes or no hit the result is null.
      if (c != null) {
        break;
      }

    }

    return c;
  }

  // Invokes the first method of the class that the evaluator matches
  public static <T> Object invokeMethod(MethodEvaluator evaluator,
      Class<T> toSearch, Object obj, Object... args)
      throws NoSuchMethodException, IllegalAccessException,
      InvocationTargetException {
    assert obj != null;

    Method[] methods = findMethod(evaluator, toSearch);
    // getMethods returns methods in no particular order, so when several match, which one runs is
    // not defined.
    if (methods.length > 0) {

      // NOTE: InvocationTargetException comes from
      // Method#invoke(Object, Object...)
      return methods[0].invoke(obj, args);
    }

    throw new NoSuchMethodException("invokeMethod: couldn't find matching method to invoke");
  }

  public static Object invokeMethod(MethodEvaluator evaluator, Object obj,
      Object... args) throws NoSuchMethodException, IllegalAccessException,
      InvocationTargetException {
    // Searches the runtime class of obj, so a null obj throws NullPointerException before any
    // lookup.
    return invokeMethod(evaluator, obj.getClass(), obj, args);
  }

  public static Object invokeMethod(MethodEvaluator evaluator,
      Method methodList[], Object obj, Object... args)
      throws NoSuchMethodException, IllegalAccessException,
      InvocationTargetException {
    Method[] methods = findMethod(evaluator, methodList);
    if (methods.length > 0) {
      return methods[0].invoke(obj, args);
    }

    throw new NoSuchMethodException("invokeMethod: couldn't find matching method to invoke");
  }

  public static Object invokeMethod(String methodName, Method methodList[],
      Object obj, Object... args) throws NoSuchMethodException,
      IllegalAccessException, InvocationTargetException {
    return invokeMethod(new DefaultEvaluator(methodName), methodList, obj, args);
  }

  public static <T> Object invokeMethod(String methodName, Class<T> toSearch,
      Object obj, Object... args) throws NoSuchMethodException,
      IllegalAccessException, InvocationTargetException {
    return invokeMethod(new DefaultEvaluator(methodName), toSearch, obj, args);
  }

  public static <T> Object invokeMethod(String methodName, Object obj,
      Object... args) throws NoSuchMethodException, IllegalAccessException,
      InvocationTargetException {
    // Same lookup as the Class overload, over obj's runtime class.
    return invokeMethod(new DefaultEvaluator(methodName), obj.getClass()
        .getMethods(), obj, args);
  }

}
