/*
 * Filter for reflected methods; matches decides whether one Method is selected.
 */
package com.lanvezo.pas.content.commons.util.reflection;

import java.lang.reflect.Method;

public interface MethodEvaluator {
  String label = null;

  boolean matches(Method method);
}
