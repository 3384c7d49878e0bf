/*
 * Exercises the "java" ActionCompiler, which compiles source text into an output folder. A class
 * without a package must appear as a class file directly in that folder, while a compile error
 * must report the javac message in the result's text. A packaged class must land under its package
 * folders and load through a URLClassLoader. Files passed in the classpath array must make their
 * classes importable. Each test gets a fresh temporary folder, so class files from one test cannot
 * satisfy another.
 */
package com.lanvezo.pas.content.commons.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ActionCompilerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compilesSourceAndReportsErrors() throws Exception
    {
        File folder = tmp.newFolder("src");
        ActionCompiler compiler = ActionCompiler.getInstance("java");

        // The arguments are source text, classpath entries (none here) and the output directory;
        // with no package line, Hello.class is expected at the folder root.
        CompilerResult good = compiler.Compile("public class Hello {\n public String hi() { return \"hi\"; }\n}\n", new File[0], folder.getPath());
        assertTrue(good.toString(), good.compileSucceeded());
        assertTrue(new File(folder, "Hello.class").exists());

        // Assigning a string to an int cannot compile, and "incompatible types" is the javac
        // wording the assertion looks for in the result.
        CompilerResult bad = compiler.Compile("public class Broken {\n int x = \"text\";\n}\n", new File[0], folder.getPath());
        assertFalse(bad.compileSucceeded());
        assertTrue(bad.toString(), bad.toString().contains("incompatible types"));
    }

    @Test
    public void aSourceInAPackageIsWrittenAndLoadedFromItsFolders() throws Exception
    {
        File folder = tmp.newFolder("src");

        CompilerResult result = ActionCompiler.getInstance("java").Compile(
            "package demo.pkg;\npublic class Hello {\n public String toString() { return \"hi\"; }\n}\n", new File[0], folder.getPath());

        assertTrue(result.toString(), result.compileSucceeded());
        // The loader reads from the folder root, so the class is only found if it was written to
        // demo/pkg/Hello.class; try-with-resources closes the loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { folder.toURI().toURL() }))
        {
            assertEquals("hi", loader.loadClass("demo.pkg.Hello").getDeclaredConstructor().newInstance().toString());
        }
    }

    @Test
    public void aSourceNeedingAJarCompilesWithItOnTheClasspath() throws Exception
    {
        File folder = tmp.newFolder("src");
        // Finds the jar or directory from which JDOM's Element was loaded, through its protection
        // domain's code source, so the compile can reference that same location.
        File jdom = new File(Element.class.getProtectionDomain().getCodeSource().getLocation().toURI());

        // The source has a comment line before the class declaration, and the classpath lists the
        // JDOM location followed by the output folder.
        CompilerResult result = ActionCompiler.getInstance("java").Compile(
            "import org.jdom.Element;\n// a class that holds an element\npublic class UsesJdom {\n Element e = new Element(\"x\");\n}\n", new File[] { jdom, folder },
            folder.getPath());

        assertTrue(result.toString(), result.compileSucceeded());
        assertTrue(new File(folder, "UsesJdom.class").exists());
    }
}
