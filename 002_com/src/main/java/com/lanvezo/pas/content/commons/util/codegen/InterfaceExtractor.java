package com.lanvezo.pas.content.commons.util.codegen;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;

/**
 * Pulls interfaces out of public concrete implementations of services.
 * 
 */
public class InterfaceExtractor {
	
	/**
	 * Extracts all public, non-static methods declared by the source class.
	 * @param interfacePackage The package interface will be written to.
	 * @param interfaceName The name of the interface being written.
	 * @param source The source class to extract the interface from.
	 * @return A string representing the code an interface for source.
	 */
	public static String extract(String interfacePackage, String interfaceName, 
						Class<?> source, Map<Class<?>, String> interfaceMappingRegistry){
		// The interface keeps the name and package passed in, and its supertypes come only from
		// the registry.
		StringBuilder generated = new StringBuilder();
		generated.append("package " + interfacePackage + ";\n\npublic interface " + interfaceName);
		ArrayList<String> superClasses = new ArrayList<String>();
		// A superclass or interface missing from the registry gives no extends entry, so Object
		// and outside types are dropped.
		if(interfaceMappingRegistry.containsKey(source.getSuperclass()))
			superClasses.add(interfaceMappingRegistry.get(source.getSuperclass()));
		Class<?>[] iFaces = source.getInterfaces();
		if(iFaces != null)
			for(int count = 0; count < iFaces.length; count++)
				if(interfaceMappingRegistry.containsKey(iFaces[count]))
					superClasses.add(interfaceMappingRegistry.get(iFaces[count]));
		for(int count = 0; count < superClasses.size(); count++){
			if(count == 0)
				generated.append(" extends ");
			else
				generated.append(", ");
			generated.append(superClasses.get(count));
		}
				
		generated.append(" {");
		Method[] methods = source.getMethods();
		for(int count = 0; count < methods.length; count++){
			// getMethods also returns inherited public methods. The declaring-class check keeps
			// only those declared by source, since inherited ones arrive through the extends
			// clause. Bridge methods the compiler adds for a narrower return type are left out.
			if(Modifier.isPublic(methods[count].getModifiers()) && !Modifier.isStatic(methods[count].getModifiers()) &&  methods[count].getDeclaringClass() == source && !methods[count].isBridge()){
				generated.append("\n\n\t");
				serializeMethodSignature(methods[count], interfaceMappingRegistry, generated);
			}
		}
		generated.append("\n}");
		return generated.toString();
	}
	
	private static String mapType(Class<?> toMap, Map<Class<?>, String> registry){
		int arrayLevels = 0;
		// Array levels are stripped so the registry is looked up by element type. For example
		// Foo[][] gives Foo with arrayLevels 2, and is rebuilt as IFoo[][] when Foo is mapped to
		// IFoo.
		while(toMap.isArray()){
			arrayLevels++;
			toMap = toMap.getComponentType();
		}
		if(toMap == null)
			return "void";
		String name;
		
		if(registry.containsKey(toMap))
			name = registry.get(toMap);
		else
			name = toMap.getCanonicalName();
		
		while(arrayLevels > 0){
			name = name + "[]";
			arrayLevels--;
		}
		return name; 
	}
	
	private static String serializeMethodSignature(Method m, Map<Class<?>, String> interfaceMappingRegistry, StringBuilder generated){	
		generated.append("public " + mapType(m.getReturnType(), interfaceMappingRegistry));
		generated.append(" " + m.getName() + "(");				
		Class<?>[] paramTypes = m.getParameterTypes();
		for(int count = 0; count < paramTypes.length; count++){
			if(count != 0)
				generated.append(", ");
			// Parameters are named by position: arg0, arg1, and so on.
			generated.append(mapType(paramTypes[count], interfaceMappingRegistry) + " arg" + count);
		}	
		generated.append(")");
		// Declared exception types are never copied. Any non-empty throws list becomes a plain
		// "throws Exception".
		Class<?>[] exceptions = m.getExceptionTypes();
		if(exceptions.length > 0)
			generated.append(" throws Exception");
		generated.append(';');
		return generated.toString();
	}
}
