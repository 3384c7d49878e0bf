package com.lanvezo.pas.content.commons.util.reflection;

import com.lanvezo.pas.content.commons.util.reflection.interfaceReflection.AbstractProxyWrapper;
import com.lanvezo.pas.content.commons.util.reflection.interfaceReflection.IInterfaceWrapper;
import com.lanvezo.pas.content.commons.util.reflection.interfaceReflection.ReflectionGraph;
import com.lanvezo.pas.content.commons.util.reflection.interfaceReflection.SimpleProxyWrapper;
import com.lanvezo.pas.content.commons.util.reflection.interfaceReflection.UndefinedReflectionRequestException;

import java.lang.reflect.Array;

/**
 * Keeps a ReflectionGraph of interface and implementation class pairs, per version, each with a
 * wrapper. Wraps and unwraps instances, classes and arrays through it.
 */
public class InterfaceReflectorService {

  ReflectionGraph graph = new ReflectionGraph();

  public <I, C> boolean addStandardReflector(Class<I> iFace, Class<C> c,
      String version) {
    return addReflector(iFace, c, new SimpleProxyWrapper<I, C>(iFace, c, this,
        version), version);
  }

  public <I, C> boolean addReflector(Class<I> iFace, Class<C> c,
      IInterfaceWrapper<I, C> wrapper, String version) {

    return graph.addNode(iFace, c, version, wrapper);
  }

  public <I, C> IInterfaceWrapper<? extends I, C> getDefinedReflector(
      Class<I> iFace, Class<C> c) throws UndefinedReflectionRequestException {
    // Throws rather than returning null, so callers need no null check. c is null for a version
    // with no implementation.
    if (graph.getNode(iFace, c) == null) { throw new UndefinedReflectionRequestException(
        "No wrappers defined for interface: " + iFace.getCanonicalName()
            + "  and class: " + (c == null ? null : c.getCanonicalName())); }
    return graph.getNode(iFace, c);
  }

  
  /**
   * Looks up by implementation class alone and throws when nothing is registered.
   */
  private <I, C> IInterfaceWrapper<? extends I, C> getDefinedReflector(Class<C> c)
      throws UndefinedReflectionRequestException {
    IInterfaceWrapper<I, C> wrapper = graph.findReflectorFromImplementationClass(c);
    if (wrapper == null) { throw new UndefinedReflectionRequestException(
        "No wrappers defined for class: " + c.getCanonicalName()); }
    return wrapper;
  }

  
  public <I, C> Class<I> getInterfaceFromImplementationClass(Class<C> c)
      throws Exception {
    return graph.findInterfaceFromImplementationClass(c);
  }

  
  /**
   * Delegates out to the first interface concrete; returns the instance
   * unchanged if no wrapper is defined for its class.
   * @param <C>
   * @param impl
   */
  public <C> Object wrap(C impl) {
    try {
      // An unregistered class makes getDefinedReflector throw, so it reaches the catch and the
      // instance comes back unwrapped.
      if (getDefinedReflector((Class<C>) impl.getClass()) == null) return impl;
      return getDefinedReflector((Class<C>) impl.getClass()).wrap(impl);
    } catch (UndefinedReflectionRequestException e) {
      return impl;
    }
  }

  /**
   * Creates a wrapped instance of the given implementation class.
   * 
   * @param <I>
   * @param <C>
   * @param iFace
   * @param implementation
   * @throws Exception
   */
  public <I, C> I getInstance(Class<I> iFace, Class<C> implementation, Object[] args)
      throws Exception {
    if (args == null) args = new Object[0];
    return getDefinedReflector(iFace, implementation).Constructor(
        args, implementation);
  }

  public <I, C> I getInstance(Class<I> iFace, C implementation)
      throws UndefinedReflectionRequestException {
    return getDefinedReflector(iFace, (Class<C>) implementation.getClass())
        .wrap(implementation);
  }

  /**
   * Creates a wrapped instance of the implementation registered for the
   * given interface and version.
   * 
   * @param <I>
   * @param <C>
   * @param iFace
   * @param version
   * @param args
   * @throws Exception
   */
  public <I, C> I getInstance(Class<I> iFace, String version, Object args[])
      throws Exception {
    Class<C> c = (Class<C>) graph.getImplementation(iFace, version);
    // A null args array is passed on as an empty array.
    if (args == null) return getDefinedReflector(iFace, c).Constructor(
        new Object[0], c);
    return getDefinedReflector(iFace, c).Constructor(args, c);
  }

  private boolean isNonPrimitive(Class<?> componentType) {
    // True only for Object and interface component types. Arrays of concrete classes such as
    // String[], and primitive arrays, are not unwrapped element by element.
    if (componentType.isAssignableFrom(Object.class)) return true;
    if (componentType.isInterface()) return true;
    return false;
  }

  /**
   * Unwraps the the given instance using the apropos wrapper
   * 
   * @param <I>
   * @param <C>
   * @param wrapped
   * @param version
   */
  public <I, C> Object unwrap(I wrapped, String version) {
    if (wrapped == null) return null;

    Class<?> cls = wrapped.getClass();

    // Arrays of Object or of an interface type go to the array overload and are unwrapped element
    // by element.
    if (cls.isArray() && isNonPrimitive(cls.getComponentType())) return unwrap((Object[]) wrapped,
        version);

    // if the client actually did the sane thing, and get a path to the
    // implementation first then, short circuit this out.
    if (AbstractProxyWrapper.isWrappedByChild(wrapped)) return AbstractProxyWrapper.unwrapChild(wrapped);

    // When no wrapper is found for the instance, it is returned as is.
    IInterfaceWrapper<I, C> tracker = (IInterfaceWrapper<I, C>) graph.findReflector(wrapped);
    if (tracker != null) return tracker.unwrap(wrapped);
    return wrapped;
  }

  /*************************
   * This defers the unwrapping to the <version> wrapper for <wrapped>.
   * 
   * Returns the implementation class for the given interface class
   * 
   * @param <I> - interface
   * @param <C> - concrete
   * @param wrapped - the interface to search the class for.
   * @param version - required if there's multiple instances that could be
   *            returned
   **************************************************************************/
  public <I, C> Class<?> unwrap(Class<I> wrapped, String version) {
    IInterfaceWrapper<I, C> tracker = (IInterfaceWrapper<I, C>) graph.findReflectorFromClass(
        wrapped, version);
    // With no wrapper for this class and version, the class comes back unchanged.
    if (tracker != null) return tracker.unwrapClass(wrapped);

    return wrapped;
  }

  public <K> Object[] unwrap(Object[] wrapped, String version) {
    if (wrapped == null) return null;

    // if the type for the given array is an interface, we need an unwrapped
    // version.

    Class<?> unwrappedClass = wrapped.getClass().getComponentType();

    // When a wrapper is registered, the new array takes the implementation class as its component
    // type. For example, an I[3] becomes a C[3]. An element that does not unwrap to C makes the
    // store throw ArrayStoreException.
    IInterfaceWrapper<K, ?> tracker = (IInterfaceWrapper<K, ?>) graph.findReflectorFromClass(
        unwrappedClass, version);
    if (tracker != null) unwrappedClass = tracker.unwrapClass((Class<K>) unwrappedClass);

    Object[] unWrapped = (Object[]) Array.newInstance(unwrappedClass,
        wrapped.length);

    // Each element goes through the single-object unwrap, so nested arrays recurse and null
    // elements stay null.
    for (int count = 0; count < unWrapped.length; count++)
      unWrapped[count] = unwrap(wrapped[count], version);

    return unWrapped;
  }

}
