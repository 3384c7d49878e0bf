package com.lanvezo.pas.content.commons.util.codegen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class producing java passthrough interfaces
 * for the classes in a given package.
 *
 */
public class PackageInterfaceCreator {
	
	/**
	 * args[0] is a class name, loaded only to find its package. args[1] is the target package, and
	 * args[2] is the root folder under which generated sources are written.
	 */
	public static void main(String[] args) throws Exception{
		if(args.length != 3)
			throw new Exception("Required arguments: package to generate from, new package name, file to write generated code to");
		
		Class<?> loaded = PackageInterfaceCreator.class.getClassLoader().loadClass(args[0]);
		Package p = loaded.getPackage();
		loadAllChildPackages(p.getName());
		
		createInterfaces(new File(args[2]), p, args[1]);
	}
	
	public static void createInterfaces(File destinationFolder, Package toWrap, String newPackage) throws ClassNotFoundException, IOException{
		List<Class<?>> classes = findClasses(toWrap, true);
		Map<Class<?>, String> registry = getInterfaceMap(toWrap, newPackage, classes);
		Iterator<Class<?>> iter = registry.keySet().iterator();
		while(iter.hasNext()){
			Class<?> curr = iter.next();
			// Exception classes stay in the registry but get no interface file.
			if(Exception.class.isAssignableFrom(curr))
				continue;
			String iFace = InterfaceExtractor.extract(getPackageName(registry.get(curr)), getClassName(registry.get(curr)), curr, registry);
			// The registered name becomes a relative path. For example com.b.sub.IFoo is written
			// to com/b/sub/IFoo.java under the destination folder.
			File destination = new File(destinationFolder.getAbsolutePath(), registry.get(curr).replace(".", File.separator) + ".java");
			destination.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(destination);
			try{
				// getBytes() encodes with the platform default charset.
				out.write(iFace.getBytes());
				out.flush();
			} finally{
				out.close();
			}
		}
	}
	
	static String getClassName(String fullName){
		String[] split = fullName.split("\\.");
		return split[split.length - 1];
	}
	
	/**
	 * Expects a dotted name. Registry values always have one, because getInterfaceMap joins the
	 * package and the interface name with ".".
	 */
	static String getPackageName(String fullName){
		int end = fullName.lastIndexOf(".");
		return fullName.substring(0, end);
	}
	
	private static Map<Class<?>, String> getInterfaceMap(Package toWrap, String newPackage, List<Class<?>> classes){
		Map<Class<?>, String> registry = new HashMap<Class<?>, String>();	
		Iterator<Class<?>> iter = classes.iterator();
		while(iter.hasNext()){
			Class<?> curr = iter.next();
			// The subpackage layout is mirrored. Wrapping com.a into com.b turns com.a.sub.Foo
			// into com.b.sub.IFoo.
			// An anonymous class has no name to give an interface.
			if (curr.isAnonymousClass())
				continue;
			String currPackage = newPackage + curr.getPackage().getName().substring(toWrap.getName().length());
			String iFace = "I" + curr.getSimpleName();
			registry.put(curr, currPackage + "." + iFace);
		}
		return registry;
	}
	
	/**
	 * Called for the side effect of loading every class under the package through findClasses.
	 */
	static void loadAllChildPackages(String packageName) throws ClassNotFoundException{
		Iterator<Class<?>> packages = findClasses(packageName, true).iterator();
		while(packages.hasNext()){
			Class<?> currPackage = packages.next();
			Package p = currPackage.getPackage();
		}
	}
	
	/**
     * Scans the directory of the given package for .class files and loads
     * the corresponding classes, optionally recursing into subpackages.
     * 
     * @param toWrap
     *            package to scan
     * @param recurse
     *            whether subpackages are scanned as well
     * @throws ClassNotFoundException
     */
	public static List<Class<?>> findClasses(Package toWrap, boolean recurse) throws ClassNotFoundException{
		return findClasses(toWrap.getName(), recurse);
	}

	private static List<Class<?>> findClasses(final String packageName, boolean recurse) throws ClassNotFoundException {
		List<Class<?>> found = new LinkedList<Class<?>>();		
		String name = packageName.replace(".", "/");		
		// Only packages laid out as directories on the file system can be scanned. A path that
		// does not exist raises an Error. Percent escapes, such as %20 for a space, are decoded;
		// a '+' stays.
		URL packLocation = PackageInterfaceCreator.class.getClassLoader().getResource(name);
		File packFile = new File(URLDecoder.decode(packLocation.getFile().replace("+", "%2B"), StandardCharsets.UTF_8));
		
		if (!packFile.exists()) {
            throw new Error("Unable to find directory for the given package: " + packageName);
        }
		File[] children = packFile.listFiles();
		for(int count = 0; count < children.length; count++){
			// Subdirectories are scanned before the class files of the same folder, and the order
			// follows listFiles.
			if(children[count].isDirectory() && recurse)
				found.addAll(findClasses(packageName + "." + children[count].getName(), recurse));
			if(children[count].getName().endsWith(".class")){
				String classname = children[count].getName().substring(0, children[count].getName().length() - ".class".length());
                // Nested class files such as Outer$Inner.class are loaded too. Class.forName also
                // runs static initializers.
                Class<?> c = Class.forName(packageName + "." + classname);
                found.add(c);
			}
		}
		return found;
	}
}
