package com.lanvezo.pas.content.commons.compiler;

import java.io.File;
import java.util.ArrayList;

/**
 * Abstract interface for a compiler for a specific filetype/language.
 * 
 */
public abstract class ActionCompiler {

	public static final String LANGUAGE_JAVA = "java";

	/**
	 * Convenience overload that resolves the name relative to the working directory.
	 */
	public static void assertIsFolder(String folderName) throws Exception {
		assertIsFolder(new File(folderName));
	}

	/**
	 * Throws if the path exists but is a plain file; otherwise creates it and any missing parents.
	 */
	public static void assertIsFolder(File folder) throws Exception {

		if (folder.exists() && !folder.isDirectory()) {
			throw new Exception(folder.getCanonicalPath()
					+ " already exists, and is not a directory");
		}
		if (!folder.exists() && !folder.mkdirs()) {
			throw new Exception("Unable to create the folder " + folder.getCanonicalPath());
		}
	}

	/**
	 * Ensures parentFolder and the first endAt entries, each nested in the one before, exist as
	 * directories, then returns the innermost one (parentFolder/a/b for {"a", "b"}).
	 */
	public static String createFolders(String parentFolder,
			String[] subFolders, int endAt) throws Exception {
		assertIsFolder(parentFolder);
		if (endAt > subFolders.length || endAt < 0) {
			endAt = subFolders.length;
		}

		for (int count = 0; count < endAt; count++) {
			parentFolder = parentFolder + File.separator + subFolders[count];
			assertIsFolder(parentFolder);
		}

		return parentFolder;
	}

	/**
	 * Get the default classpath for the compiler
	 * 
	 * @return the default
	 */
	public abstract File[] getDefaultClasspath();

	/**
	 * Creates an arraylist recursively of all files included in the directory
	 * list.
	 * 
	 * @param classPathFolder
	 *            one element of the classpath
	 * @param recursive
	 *            should folders be included recursively. ignored if
	 *            isDirectory is false
	 * @return a list of files that are members of the folder
	 */
	public ArrayList<File> enumerateClassPath(File classPathFolder,
			boolean recursive) {
		// A non-directory argument comes back as a one-element list. Subdirectories are skipped
		// entirely when recursive is false.
		ArrayList<File> files = new ArrayList<File>();
		if (classPathFolder.isDirectory()) {
			File[] children = classPathFolder.listFiles();
			for (int count = 0; count < children.length; count++) {
				if (children[count].isDirectory()) {
					if (recursive) {
						files.addAll(enumerateClassPath(
								children[count], recursive));
					}
				} else {
					files.add(children[count]);
				}
			}
		} else {
			files.add(classPathFolder);
		}
		return files;
	}

	/**
	 * Elements of first come before those of second, so 2 + 3 entries give a 5-element array.
	 */
	public File[] join(ArrayList<File> first, File[] second) {
		File[] out = new File[first.size() + second.length];
		for (int count = 0; count < first.size(); count++) {
			out[count] = first.get(count);
		}
		for (int count = 0; count < second.length; count++) {
			out[first.size() + count] = second[count];
		}
		return out;
	}

	/**
	 * An empty name or "java" in any case yields a javaCompiler; anything else throws. A null name
	 * fails on length().
	 */
	public static ActionCompiler getInstance(String language) throws Exception {

		if (language.length() == 0) {
		} else {
			if (!language.toLowerCase().equals(ActionCompiler.LANGUAGE_JAVA)) {
				throw new Exception("Unsupported Language: " + language);
			}
		}

		return new javaCompiler();
	}

	/**
	 * Abstract compile method. Each subclass will have to implement this
	 * appropriately. For java, source should be java source.
	 * 
	 * @param source
	 *            the source code in whatever format the specific compiler
	 *            expects it in. Generally just the file contents.
	 * @param classPathFolders
	 *            the classpath entries to compile against.
	 * @param sourceFolder
	 *            the path to the temporary location
	 * @return a CompilerResult that has all the data the compiler output.
	 * @throws Exception
	 */
	public abstract CompilerResult Compile(String source,
			File classPathFolders[], String sourceFolder) throws Exception;
}
