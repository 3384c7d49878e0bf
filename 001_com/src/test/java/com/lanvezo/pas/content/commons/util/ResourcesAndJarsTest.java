/*
 * Builds a small classes tree in a temporary folder and drives the jar and resource helpers over
 * it. These are JarUtil.addToJar with and without a top folder or a name pattern, ResourceUtil
 * copying a resource folder to disk, JarLoader passing entries to a loader definition, ClassUtil
 * finding class names and code-source paths, and RegexUtil.quote. Each result is read back by
 * listing jar entries or checking files on disk.
 */
package com.lanvezo.pas.content.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanvezo.pas.content.commons.util.jar.IJarLoaderDefinition;
import com.lanvezo.pas.content.commons.util.jar.JarLoader;

public class ResourcesAndJarsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** classes/a/B.class, classes/c.txt and classes/res/x/y.txt */
    private File classesFolder() throws IOException
    {
        File classes = tmp.newFolder("classes");
        write(new File(classes, "a/B.class"), "B");
        write(new File(classes, "c.txt"), "c");
        write(new File(classes, "res/x/y.txt"), "y");
        // res/z.xml is the resource that a *.txt filter must leave out.
        write(new File(classes, "res/z.xml"), "z");
        return classes;
    }

    static void write(File file, String text) throws IOException
    {
        // Files.write does not create missing folders, so the parents are made first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    static List<String> entries(File jar) throws IOException
    {
        List<String> names = new ArrayList<String>();
        try (JarFile jarFile = new JarFile(jar))
        {
            jarFile.stream().forEach(entry -> names.add(entry.getName()));
        }
        // Sorting makes the comparison independent of the order in which the entries were written.
        Collections.sort(names);
        return names;
    }

    @Test
    public void addToJarWithAndWithoutTopFolderAndPattern() throws Exception
    {
        File classes = classesFolder();
        File plain = new File(tmp.getRoot(), "plain.jar");
        File top = new File(tmp.getRoot(), "top.jar");
        File pattern = new File(tmp.getRoot(), "pattern.jar");

        // Each call differs by one argument. Plain keeps paths relative to the folder, true
        // prefixes the folder's own name, and the regex keeps only the paths that match.
        JarUtil.addToJar(plain, classes);
        JarUtil.addToJar(top, classes, true);
        JarUtil.addToJar(pattern, classes, false, ".*\\.class");

        assertEquals(List.of("a/B.class", "c.txt", "res/x/y.txt", "res/z.xml"), entries(plain));
        assertEquals(List.of("classes/a/B.class", "classes/c.txt", "classes/res/x/y.txt", "classes/res/z.xml"), entries(top));
        assertEquals(List.of("a/B.class"), entries(pattern));

        // A single file joins the jar's root and the entries already there stay.
        File extra = tmp.newFile("extra.txt");
        JarUtil.addToJar(pattern, extra);
        assertEquals(List.of("a/B.class", "extra.txt"), entries(pattern));

        // A file named without a folder, relative to the working directory.
        File bare = new File("bare-" + System.nanoTime() + ".txt");
        try
        {
            Files.write(bare.toPath(), "bare".getBytes());
            JarUtil.addToJar(pattern, bare);
            // In sorted order the bare name, which starts with 'b', falls between a/B.class and
            // extra.txt.
            assertEquals(List.of("a/B.class", bare.getName(), "extra.txt"), entries(pattern));
        }
        finally
        {
            // The bare file is in the working directory, outside the temporary folder, so it is
            // deleted by hand.
            bare.delete();
        }
    }

    @Test
    public void addToJarWithNothingMatchingFailsAndLeavesTheJar() throws Exception
    {
        File classes = classesFolder();
        File jar = new File(tmp.getRoot(), "j.jar");
        // The jar first gets one entry, so the test can show that a failing add leaves it as it
        // was.
        JarUtil.addToJar(jar, new File(classes, "c.txt"));
        try
        {
            // No path matches .*\.none, and the add is expected to throw ZipException.
            JarUtil.addToJar(jar, classes, false, ".*\\.none");
            assertTrue("expected a ZipException", false);
        }
        catch (java.util.zip.ZipException expected)
        {
        }
        assertEquals(List.of("c.txt"), entries(jar));
    }

    @Test
    public void resourcesGoFromAJarOrFolderToDisk() throws Exception
    {
        File classes = classesFolder();
        File jar = new File(tmp.getRoot(), "res.jar");
        JarUtil.addToJar(jar, classes);

        File fromJar = tmp.newFolder("fromJar");
        // Copies the entries under res that match *.txt into fromJar, without the res prefix:
        // res/x/y.txt lands at x/y.txt and res/z.xml is skipped.
        ResourceUtil.OutputAsFile(jar.getPath(), "res", "*.txt", fromJar);
        assertEquals("y", new String(Files.readAllBytes(new File(fromJar, "x/y.txt").toPath())));
        assertFalse(new File(fromJar, "z.xml").exists());

        File fromFolder = tmp.newFolder("fromFolder");
        ResourceUtil.OutputAsFiles(classes, "res", fromFolder);
        assertTrue(new File(fromFolder, "x/y.txt").exists());
        assertTrue(new File(fromFolder, "z.xml").exists());
    }

    @Test
    public void jarLoaderHandsOnTheFilesOfAFolder() throws Exception
    {
        File classes = classesFolder();
        File jar = new File(tmp.getRoot(), "load.jar");
        JarUtil.addToJar(jar, classes);

        List<String> fromJar = new ArrayList<String>();
        List<String> fromDir = new ArrayList<String>();
        JarLoader.loadFromJar(jar.getPath(), loader("res", fromJar));
        JarLoader.loadFromJar(classes.getPath(), loader("res", fromDir));
        Collections.sort(fromJar);
        Collections.sort(fromDir);

        // The paths differ by source. From the jar the loader sees x/y.txt, relative to res. From
        // the folder it sees only the file name y.txt.
        assertEquals(List.of("x/y.txt=y", "z.xml=z"), fromJar);
        assertEquals(List.of("y.txt=y", "z.xml=z"), fromDir);

        // A code source that is no valid URI, here for its raw space, is turned into a path by hand.
        File spaced = tmp.newFolder("with space");
        // This is the resource path of the interface's class file, with '.' turned into '/' and
        // .class appended.
        String iface = IJarLoaderDefinition.class.getName().replace('.', '/') + ".class";
        new File(spaced, iface).getParentFile().mkdirs();
        FSUtil.recursiveCopy(new File(IJarLoaderDefinition.class.getResource("/" + iface).toURI()), new File(spaced, iface));
        // The "file:" URL is built from the raw path, so the space stays unescaped. The null
        // parent makes this loader define the class itself from the spaced folder instead of
        // delegating.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { new URL("file:" + spaced.getPath() + "/") }, null))
        {
            assertEquals(spaced, new File(JarLoader.getJarFileName(loader.loadClass(IJarLoaderDefinition.class.getName()))));
        }
    }

    private static IJarLoaderDefinition loader(String folder, List<String> loaded)
    {
        return new IJarLoaderDefinition() {
            public void load(InputStream entry, String path) throws IOException
            {
                loaded.add(path + "=" + new String(entry.readAllBytes()));
            }

            public String getFolderToLoad()
            {
                return folder;
            }
        };
    }

    @Test
    public void classesAreFoundInJarsAndFolders() throws Exception
    {
        File classes = classesFolder();
        File jar = new File(tmp.getRoot(), "cls.jar");
        JarUtil.addToJar(jar, classes);

        // Only a/B.class counts as a class, so the text and xml files in the same tree give no
        // names.
        assertEquals(List.of("a.B"), ClassUtil.getClassesFromJar(jar.getPath()));
        assertEquals(List.of("a.B"), ClassUtil.getClassesFromDirectory(classes, classes));
        assertEquals(new File(JarUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
            new File(ClassUtil.getLoadedFromPath(JarUtil.class)));
        // urlToFilePath strips the jar: and file: prefixes, decodes %20 to a space and cuts at the
        // first '!'. As a result, a path nested two jars deep gives the outer jar.
        assertEquals("/opt/a b.jar", ClassUtil.urlToFilePath("jar:file:/opt/a%20b.jar!/x/C.class"));
        assertEquals("/opt/a.jar", ClassUtil.urlToFilePath("file:/opt/a.jar!/lib/b.jar!/"));
    }

    @Test
    public void aNestedJarIsReadFromTheClassPath() throws Exception
    {
        // "outer;inner": the inner jar is a resource on the class path.
        File classes = classesFolder();
        File inner = new File(tmp.getRoot(), "inner.jar");
        JarUtil.addToJar(inner, classes);
        // This is the test classes folder, found from this class's code source. A jar copied there
        // becomes a class-path resource.
        File testClasses = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        File copy = new File(testClasses, "nested-inner.jar");
        FSUtil.recursiveCopy(inner, copy);
        try
        {
            // No outer.jar is created, so the classes are found through the inner jar on the class
            // path.
            assertEquals(List.of("a.B"), ClassUtil.getClassesFromJar("outer.jar;nested-inner.jar"));
        }
        finally
        {
            // The copy lands in the test classes folder, outside the temporary folder's cleanup,
            // so it is deleted in finally.
            copy.delete();
        }
    }

    @Test
    public void regexQuoteTakesTextLiterally()
    {
        // Once quoted, '.' matches only itself, so "axb" fails while "a.b" matches. A quoted '|'
        // splits on the literal bar.
        assertTrue("a.b".matches(RegexUtil.quote("a.b")));
        assertFalse("axb".matches(RegexUtil.quote("a.b")));
        assertEquals("", RegexUtil.quote(""));
        assertArrayEquals(new String[] { "a", "b" }, "a|b".split(RegexUtil.quote("|")));
    }
}
