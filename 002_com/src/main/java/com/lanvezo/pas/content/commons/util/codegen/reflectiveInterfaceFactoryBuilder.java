/*
 * Reads an interface package and one or more implementation packages keyed by codename, and pairs
 * each implementation class with the interface found under the same relative path whose name is
 * "I" plus the class's simple name. getRelNameMap loads a package's classes and keys them by name
 * relative to that package, and getInterfaceFor turns such a name into an interface key.
 * getImplementationMap groups implementations under their interfaces, and getInterfaceWrapWarnings
 * checks every interface method against every implementation through SimpleReflectionEvaluator and
 * equal. main writes those warnings, then the factory source from BuildFactoryMethod, into one
 * output file.
 */
package com.lanvezo.pas.content.commons.util.codegen;

import com.lanvezo.pas.content.commons.util.reflection.InterfaceReflectorService;
import com.lanvezo.pas.content.commons.util.reflection.MethodEvaluator;
import com.lanvezo.pas.content.commons.util.reflection.ReflectionUtil;
import com.lanvezo.pas.content.commons.util.reflection.interfaceReflection.AbstractProxyWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class which builds a factory method for an mapping between an interface
 * package and an implementation package.
 */
public class reflectiveInterfaceFactoryBuilder {
	
	
	/**
	 * Arguments are the interface package, the output file, then one or more
	 * "codename=implementationPackage" pairs; fewer than three arguments are rejected before
	 * anything is loaded.
	 */
	public static void main(String[] args) throws Exception{		
		if(args.length < 3)
			throw new Exception("Neccesary arguments not specified. Args: <Interface package> <outputPath> <codename=ImplPackage>...");
		// Loads every class under the interface package by scanning its directory.
		PackageInterfaceCreator.loadAllChildPackages(args[0]);
		Package iFacePkg = ReflectionUtil.findPackage(args[0]);
		
		HashMap<String, Package> impls = new HashMap<String, Package>();
		
		// Each pair is split on "=", so "v1=com.x.impl" stores package com.x.impl under key "v1";
		// an argument without "=" throws ArrayIndexOutOfBoundsException, and a repeated codename
		// replaces the earlier package.
		for(int count = 2; count < args.length; count++){
			PackageInterfaceCreator.loadAllChildPackages(args[count].split("=")[1]);
			impls.put(args[count].split("=")[0], ReflectionUtil.findPackage(args[count].split("=")[1]));
		}
		
		List<String> warnings = getInterfaceWrapWarnings(iFacePkg, impls);
		OutputStream out = new FileOutputStream(new File(args[1]));
		// The "Warnings:" header is written only when there is at least one warning, while the
		// three blank lines separating the factory are always written.
		if(warnings.size() > 0)
			out.write("Warnings:\n".getBytes());
		Iterator<String> warnIter = warnings.iterator();
		while(warnIter.hasNext())
			out.write((warnIter.next() + "\n").getBytes());
		
		out.write("\n\n\n".getBytes());
		
		try{
			out.write(("Factory:\n" + BuildFactoryMethod(iFacePkg, impls)).getBytes());
			out.flush();
		} finally{
			out.close();
		}
	}
	
	/**
	 * Generates a factory method for associating interfaces in the given
	 * package with implementation versions.
	 * @param interfaceSource Source package of the interfaces.
	 * @param implementation Source packages of the implementation code, keyed by version codename.
	 * @return A java method that builds and returns an associated InterfaceReflectorService.
	 */
	public static String BuildFactoryMethod(Package interfaceSource, Map<String, Package> implementation) throws ClassNotFoundException{
		StringBuilder result = new StringBuilder();
		result.append("public static " + InterfaceReflectorService.class.getSimpleName() + " getInterfaceService(){\n");
		result.append("\t" + InterfaceReflectorService.class.getSimpleName() + " service = new " + InterfaceReflectorService.class.getSimpleName() + "();\n");		
		// One block of addStandardReflector lines is emitted per codename, in the map's iteration
		// order.
		Iterator<String> iter = implementation.keySet().iterator();
		while(iter.hasNext()){
			String currCodename = iter.next();
			Package currImpl = implementation.get(currCodename);
			// The interface package is rescanned and its name map rebuilt for each codename.
			serializeImplementationFactory(getRelNameMap(interfaceSource), currImpl, result, currCodename);			
		}
		result.append("\treturn service;\n}");
		return result.toString();
	}
	
	/**
	 * For an implementation name "sub.Foo" the key becomes "sub.IFoo", and for "Foo" it becomes
	 * "IFoo"; a null result means no interface was found for that path.
	 */
	private static Class<?> getInterfaceFor(Class<?> c, String relativeClassName, Map<String, Class<?>> interfaces){
		if(relativeClassName.contains("."))
			relativeClassName = relativeClassName.substring(0, relativeClassName.lastIndexOf(".")) + 
								".I" + c.getSimpleName();
		else
			relativeClassName = "I" + relativeClassName;
		return interfaces.get(relativeClassName);
	}
	
	/**
	 * Associates implementation classes with their parent interfaces.
	 * @param interfaceSource Parent package of the interfaces.
	 * @param implementation Child packages containing the implementation.
	 * @return Map of interfaces to all the classes implementing them.
	 * @throws ClassNotFoundException
	 */
	public static Map<Class<?>, List<Class<?>>> getImplementationMap(Package interfaceSource, Map<String, Package> implementation) throws ClassNotFoundException{
		// Each list's initial capacity is the number of implementation packages, one slot per
		// codename.
		Map<Class<?>,List<Class<?>>> result = new HashMap<Class<?>, List<Class<?>>>();
		Map<String, Class<?>> interfaces = getRelNameMap(interfaceSource);
		Iterator<String> implIter = implementation.keySet().iterator();
		while(implIter.hasNext()){
			Package impl = implementation.get(implIter.next()); 
			Map<String, Class<?>> classes = getRelNameMap(impl);			
			Iterator<String> iter = classes.keySet().iterator();
			while(iter.hasNext()){
				String name = iter.next();
				Class<?> curr = classes.get(name);			
				Class<?> iFace = getInterfaceFor(curr, name, interfaces);
				if(iFace == null){
					// Classes without a matching interface are only printed to standard output;
					// they never reach the warnings list or the map.
					System.out.println("WARNING::: No interface exists for class: " + curr.getCanonicalName());
					continue;
				}
				if(!result.containsKey(iFace))
					result.put(iFace, new ArrayList<Class<?>>(implementation.size()));
				result.get(iFace).add(curr);		
			}
		}
		return result;
	}
	
	private static Map<String, Class<?>> getRelNameMap(Package source) throws ClassNotFoundException{		
		HashMap<String, Class<?>> map = new HashMap<String, Class<?>>();
		List<Class<?>> classes = PackageInterfaceCreator.findClasses(source, true);
		Iterator<Class<?>> iter = classes.iterator();
		while(iter.hasNext()){
			Class<?> curr = iter.next();
			// The package name plus its dot is cut off, so com.x.impl.sub.Foo under com.x.impl
			// becomes "sub.Foo"; getName keeps '$' in nested class names.
			String name = curr.getName().substring(source.getName().length() + 1);
			map.put(name, curr);
		}
		return map;
	}
	
	
	private static void serializeImplementationFactory(Map<String, Class<?>> interfaces, Package impl, StringBuilder builder, String codename) throws ClassNotFoundException{
		Map<String, Class<?>> classes = getRelNameMap(impl);
		
		
		Iterator<String> iter = classes.keySet().iterator();
		while(iter.hasNext()){
			String name = iter.next();
			Class<?> curr = classes.get(name);
			
			Class<?> iFace = getInterfaceFor(curr, name, interfaces);
			if(iFace != null){
				// Emits, for example, "service.addStandardReflector(com.x.api.IFoo.class,
				// com.x.impl.Foo.class, VERSIONS.v1.name());"; VERSIONS is not generated here, so
				// the code receiving this method must supply a constant for each codename.
				builder.append("\tservice.addStandardReflector(" + iFace.getCanonicalName() + ".class, " + curr.getCanonicalName() + ".class, VERSIONS." + codename + ".name());\n");
			}
		}
	}
	
	/**
	 * Verifies that all interfaces have wrapper classes for each implementation.
	 * @return Warnings for missing, ambiguous or mistyped method overrides in the implementations.
	 */
	public static List<String> getInterfaceWrapWarnings(Package interfaceSource, Map<String, Package> implementation) throws ClassNotFoundException{
		List<String> warnings = new LinkedList<String>();
		Map<Class<?>, List<Class<?>>> map = getImplementationMap(interfaceSource, implementation);
		Iterator<Class<?>> iFaces = map.keySet().iterator();
		while(iFaces.hasNext()){
			Class<?> iFace = iFaces.next();
			Iterator<Class<?>> impls = map.get(iFace).iterator();
			while(impls.hasNext()){
				Class<?> impl = impls.next();
				// getMethods on an interface also returns methods inherited from its
				// superinterfaces, so those are checked too.
				Iterator<Method> methods = Arrays.asList(iFace.getMethods()).iterator();
				while(methods.hasNext()){
					Method method = methods.next();
					// The number of methods found picks the warning: none means a missing
					// override, more than one an ambiguous one, and exactly one is then checked
					// for its return type.
					Method[] implMethods = ReflectionUtil.findMethod(new SimpleReflectionEvaluator(method, map), impl);
					if(implMethods.length == 0)
						warnings.add("Interface: " + iFace.getCanonicalName() + " has implementation: " + impl.getName() + " lacking method override for: " + serializeMethodSignature(method));
					else if(implMethods.length > 1)
						warnings.add("Interface: " + iFace.getCanonicalName() + " has implementation: " + impl.getName() + " has multiple method overrides for: " + serializeMethodSignature(method));
					else if(!equal(method.getReturnType(), implMethods[0].getReturnType(), map, true))
						warnings.add("Interface: " + iFace.getCanonicalName() + " has implementation: " + impl.getName() + " with incorrect return type for: " + serializeMethodSignature(method));					
				}
			}
		}
		return warnings;
	}
	
	/**
	 * Every array level of the interface type needs one on the implementation side. The types then
	 * match directly, or through one of the implementations mapped to the interface type. A return
	 * type may be narrower than the interface's, a parameter type wider.
	 */
	private static boolean equal(Class<?> iface, Class<?> impl, Map<Class<?>, List<Class<?>>> map, boolean returned){
		// Each interface array level strips one level from both sides; for String[][] against
		// String[], the second pass finds a non-array implementation type and returns false.
		while(iface.isArray()){
			if(!impl.isArray())
				return false;
			iface = iface.getComponentType();
			impl = impl.getComponentType();
		}
		// For return types the interface type is the first argument to argumentsMatch and for
		// parameters the implementation type is; the fallback over mapped implementations always
		// passes the mapped class first.
		if(returned ? AbstractProxyWrapper.argumentsMatch(iface, impl) : AbstractProxyWrapper.argumentsMatch(impl, iface))
			return true;
		if(map.containsKey(iface)){
			Iterator<Class<?>> iter = map.get(iface).iterator();
			while(iter.hasNext()){
				if(AbstractProxyWrapper.argumentsMatch(iter.next(), impl))
					return true;
			}
		}
		return false;
	}
	private static String serializeMethodSignature(Method method){
		// getName yields JVM names for arrays, so a String[] parameter shows as
		// "[Ljava.lang.String;".
		String message = method.getReturnType().getName() + " " + method.getName() + "(";
		for(int count = 0; count < method.getParameterTypes().length; count++){
			if(count > 0)
				message = message + ",";
			message = message + method.getParameterTypes()[count].getName();
		}
		return message + ")";
	}
	
	/**
	 * Matches an implementation method to one interface method by name, parameter count and each
	 * parameter type, using the same interface-to-implementation map as the warning checks.
	 */
	public static class SimpleReflectionEvaluator implements MethodEvaluator{
		Method iMethod;
		Map<Class<?>, List<Class<?>>> map;
		
		public SimpleReflectionEvaluator(Method toMatch, Map<Class<?>, List<Class<?>>> map){
			iMethod = toMatch;	
			this.map = map;
		}
		
		@Override
		public boolean matches(Method m) {			
			if(!m.getName().equals(iMethod.getName()))
				return false;
			Class<?>[] toMatch = m.getParameterTypes();
			Class<?>[] iParams = iMethod.getParameterTypes();
			if(toMatch.length != iParams.length)
				return false;
			for(int count = 0; count < toMatch.length; count++){
				Class<?> iParam = iParams[count];
				Class<?> currMatch = toMatch[count];
				// Array levels are stripped here before equal is called, so int[] against int[]
				// compares int with int and equal's own array loop does not run.
				while(iParam.isArray()){
					iParam = iParam.getComponentType();
					if(!currMatch.isArray())
						return false;
					currMatch = currMatch.getComponentType();					 
				}
				if(!equal(iParam, currMatch, map, false))
					return false;
			}
			// Methods with the same name and no parameters always match, so overloads are told
			// apart only by their parameter lists.
			return true;
		}
		
	}
}
