package com.lanvezo.pas.content.commons.util;

import com.lanvezo.pas.content.commons.osDetector.IOSDetector;
import com.lanvezo.pas.content.commons.osDetector.LocalOSDetector;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassUtil {


	static final String CLASS_FILE_SUFFIX = ".class";

	/**
	 * Returns the file-system path of the jar or directory the class was loaded from, or null when
	 * no code source is known.
	 */
	public static String getLoadedFromPath(Class<?> cls) {
		String url = getCodeSourceLocation(cls);
		if (url == null)
			return null;
		String path = urlToFilePath(url);
		return path;
	}

	/**
	 * Percent-decodes the location so names with spaces match real files; falls back to the raw
	 * path.
	 */
	static String getCodeSourceLocation(Class<?> c) {
		if (c == null || c.getProtectionDomain() == null
				|| c.getProtectionDomain().getCodeSource() == null) {
			return null;
		}

		URL url = c.getProtectionDomain().getCodeSource().getLocation();
		try {
			return URLDecoder.decode(url.getPath(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url.getPath();
		}
	}

	/**
	 * Strips the scheme prefix and everything from the last "!/": "jar:file:/opt/a.jar!/x/Y.class"
	 * becomes "/opt/a.jar".
	 */
	public static String urlToFilePath(String url) {
		int from = 0;
		int to = url.lastIndexOf("!/");

		if (url.startsWith("file:")) {
			from = "file:".length();
		} else if (url.startsWith("jar:file:")) {
			from = "jar:file:".length();
		} else if (url.startsWith("jar:")) {
			from = "jar:".length();
		}

		if (from < 0)
			from = 0;
		if (to < 0)
			to = url.length();

		url = url.substring(from, to);

		try {
			IOSDetector osDet = new LocalOSDetector();
			// On Windows, leading slashes are dropped, so "/C:/lib/a.jar" becomes "C:/lib/a.jar";
			// if OS detection fails, the slashes stay.
			while (osDet.getOS() == IOSDetector.OS.WINDOWS && url.startsWith("/")) {
				url = url.substring(1);
			}
		} catch (Exception e) {
			// ignore
		}

		try {
			url = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// Without UTF-8 decoding, only %20 is turned back into a space.
			url = url.replaceAll("%20", " ");
		}

		// Text after ';' and any remaining "!/" are cut off, keeping only the outermost file.
		if (url.contains(";")) {
			url = url.split(";")[0];
		}
		url = url.split("!/")[0];

		return url;

	}

	/**
	 * Joins with the platform path separator, e.g. "a.jar:b.jar" on Unix; a null or empty
	 * classPath returns location untrimmed.
	 */
	public static String buildClasspath(String classPath, String location) {
		if (classPath == null) {
			classPath = "";
		}
		if (classPath.isEmpty()) {
			return location;
		}

		String newClasspath = classPath.trim() + File.pathSeparator
				+ location.trim();
		return newClasspath;
	}

	public static List<String> getClassesFromJar(String path)
			throws IOException {

		// A ';' marks a nested jar, which FSUtil copies to a temporary file that is deleted once
		// the entries are listed.
		boolean nested = path.contains(";");
		File f = null;

		List<String> classes = new ArrayList<String>();
		if (nested) {
			f = FSUtil.getFileFromResource(path, "uberJarLoad", ".tmp");
		} else {
			f = new File(path);
		}

		JarFile jar = new JarFile(f);
		try {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry curr = entries.nextElement();
				// only add classes
				if (!curr.isDirectory() && curr.getName().endsWith(CLASS_FILE_SUFFIX) ) {
					String className = FSUtil.convertToClassName(curr
							.getName());
					classes.add(className);
				}
			}
		} finally {
			jar.close();
		}

		if (nested) {
			f.delete();
		}
		return classes;
	}

	/**
	 * Will get a relative path of all subClasses and will return all classes in
	 * the Class format
	 * 
	 * @param source directory to search
	 * @param base directory the class names are relative to
	 */
	public static List<String> getClassesFromDirectory(File source, File base)
			throws IOException {
		ArrayList<String> classes = new ArrayList<String>();

		for (File f : source.listFiles()) {
			if (f.isDirectory()) {
				classes.addAll(getClassesFromDirectory(f, base));
			} else if (f.getCanonicalPath().endsWith(CLASS_FILE_SUFFIX) ) {
				String path = FSUtil.getRelativePath(f, base);
				String className = FSUtil.convertToClassName(path);
				classes.add(className);
			}
		}
		return classes;
	}

	/**
	 * This will return the class object of the calling static class
	 */
	public static Class<?> staticClass() {
		try {
			throw new Exception();
		} catch (Exception e) {
			StackTraceElement[] stackElements = e.getStackTrace();
			String className = stackElements[1].getClassName(); // Magic
																// Constant
			Class<?> clazz = null;
			try {
				clazz = Class.forName(className);
			} catch (ClassNotFoundException ex) {
				// ignore
			}
			return clazz;
		}
	}

}
