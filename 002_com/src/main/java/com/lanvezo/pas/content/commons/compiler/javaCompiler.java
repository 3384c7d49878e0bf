package com.lanvezo.pas.content.commons.compiler;

import com.lanvezo.pas.content.commons.util.FSUtil;
import com.sun.tools.javac.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.log4j.Logger;

public class javaCompiler extends ActionCompiler {

	/**
	 * Gets the package if the javasrc has one, and returns it split into string
	 * array where the packages in fully qualified notation (a.b.c) are split on .
	 * .
	 * 
	 * 
	 * @param javasrc
	 *            java source to have the package look up done on
	 * 
	 * @return String array of package names
	 * 
	 * @throws Exception
	 *             if javasrc has no lines
	 */
	private static String[] getPackage(String javasrc) throws Exception {
		// Only the first line is inspected. A package line after a comment or blank line is missed
		// and the source is treated as the default package. An empty string splits into one empty
		// element, so the throw fires only for input made solely of newlines.
		String[] split = javasrc.split("\n");
		String line = "";
		if (split.length != 0) {
			line = split[0].trim();
		} else {
			throw new Exception("Cannot compile a java file with length 0.");
		}
		String[] pack;

		if (line.startsWith("package")) {
			// "package a.b.c;" becomes {"a", "b", "c"}.
			line = line.substring("package".length()).trim();
			line = line.replaceAll(";", "").trim();
			pack = line.split("\\.");
		} else {
			pack = new String[0];
		}
		return pack;
	}

	/**
	 * returns the name of the class in the passed in javasrc.
	 * 
	 * @param javasrc
	 * @return the name following the "class" keyword of the first class declaration
	 */
	private static String getClassName(String javasrc) {
		// Takes the token after "class" on the first line that declares one, e.g. "public class
		// Foo{" gives "Foo"; the word in a comment or an import is passed over.
		Matcher declaration = Pattern.compile("(?m)^[@\\w\\s]*?\\bclass\\s").matcher(javasrc);
		javasrc = javasrc.substring(declaration.find() ? declaration.end() : 0).trim();

		String split[] = javasrc.split("\\s");
		String className = split[0];
		if (className.contains("{")) {
			className = className.split("\\{")[0];
		}
		return className;
	}

	/**
	 * creates a command line compatible list of files that defines a java
	 * classpath.
	 * 
	 * @param classPath
	 * @return the classpath joined with the system's path separator, or "" if there is none
	 */
	private String toClasspathArg(File[] classPath) {
		// Entries are joined with the path separator, e.g. "/x/a.jar:/x/b.jar" here. The compiler
		// takes it as one argument, so no quotes. A null or empty array gives "".
		if (classPath != null && classPath.length != 0) {
			String cp = "";
			for (int count = 0; count < classPath.length; count++) {
				if (count == 0) {
					cp = classPath[count].getAbsolutePath();
				} else {
					cp = cp + File.pathSeparator + classPath[count].getAbsolutePath();
				}
			}
			return cp;
		}
		return "";
	}

	/**
	 * Get the default classpath for the compiler, from the context classloader
	 * or else from the java.class.path property.
	 * 
	 * @return a list of files that compile the default classpath.
	 */
	@Override
	public File[] getDefaultClasspath() {
		ArrayList<File> files = new ArrayList<File>();
		boolean loaded = false;
		// If the context loader is not a URLClassLoader, or a URL cannot become a File,
		// java.class.path is used. Files converted before such a failure stay in the list.
		if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) {
			try {
				URL[] urls = ((URLClassLoader) Thread
						.currentThread().getContextClassLoader()).getURLs();
				for (int count = 0; count < urls.length; count++) {
					files.add(new File(urls[count].toURI()));
				}
				loaded = true;
			} catch (Exception ex) {

			}
		}
		if (!loaded) {
			String paths[] = System.getProperty("java.class.path")
					.split(File.pathSeparator);
			for (int count = 0; count < paths.length; count++) {
				files.add(new File(paths[count]));
			}
		}
		Iterator<File> iter = files.iterator();
		File curr;

		while (iter.hasNext()) {
			curr = iter.next();
			// Keeps only existing non-directory entries, so class folders are dropped and only
			// files such as jars remain.
			if (!curr.exists() || curr.isDirectory()) {
				iter.remove();
			}
		}

		return files.toArray(new File[files.size()]);

	}

	@Override
	public CompilerResult Compile(String javasrc, File[] classPath,
			String sourceFolder) throws Exception {
		Logger log = Logger.getLogger(getClass());

		assertIsFolder(sourceFolder);
		String[] pack = getPackage(javasrc);
		// createFolders returns sourceFolder/a/b for package a.b, so the source is written as
		// sourceFolder/a/b/ClassName.java.
		String subFolder = createFolders(sourceFolder, pack, pack.length);
		String sourceFile = subFolder + File.separator + getClassName(javasrc)
				+ ".java";
		FSUtil.write(sourceFile, javasrc);
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		int compilationResult;
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();

		String args[] = { "-classpath", toClasspathArg(classPath), sourceFile };
		log.info("Compiling " + sourceFile + " : " + args[0] + args[1]
				+ args[2]);

		// ToolProvider returns null when no system compiler is available. This path sends all
		// output to stdout, so stderr stays empty.
		if (compiler == null) {
			// no system compiler available, use javac's main class directly
			PrintWriter writer = new PrintWriter(stdout);
			compilationResult = Main.compile(args, writer);
			writer.flush();
		} else {
			compilationResult = compiler.run(null, stdout, stderr,
					"-classpath", toClasspathArg(classPath), sourceFile);
		}
		CompilerResult res;
		// Exit code 0 means the compile succeeded.
		if (compilationResult == 0) {
			res = new CompilerResult(true);
		} else {
			res = new CompilerResult(false);
		}

		String out, err;
		out = stdout.toString();
		err = stderr.toString();

		if (out.length() > 0) {
			res.add("Compiler output", out);
		}
		if (err.length() > 0) {
			res.add("Compiler output", err);
		}

		return res;
	}
}
