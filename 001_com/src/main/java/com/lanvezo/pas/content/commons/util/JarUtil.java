package com.lanvezo.pas.content.commons.util;

import com.lanvezo.pas.content.commons.util.io.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipException;

public class JarUtil
{
    /**
     * Copies every entry except names in exclude, so entries already written are not duplicated. A
     * missing source jar is skipped without error.
     */
    private static void copy(File jarSource, JarOutputStream destination, ArrayList<String> exclude)
            throws IOException
    {
        if (!jarSource.exists())
            return;

        JarFile unjarred = new JarFile(jarSource);
        try
        {
            // loop through each entry adding it to the JarOutput
            Enumeration<JarEntry> entries = unjarred.entries();

            while (entries.hasMoreElements())
            {
                JarEntry curr = entries.nextElement();

                // Excluded names are those just added, so the new files replace existing entries
                // with the same name.
                if (exclude.contains(curr.getName()))
                    continue;
                // copy the entry over
                destination.putNextEntry(curr);

                IOUtil.copyAll(unjarred.getInputStream(curr), destination, true, false);
            }

        }
        finally
        {
            unjarred.close();
        }
    }

    /**
     * Add the files/directories specified in toAdd to a separate jar
     * 
     * @param out
     *            the ZipOutputStream to add the entry to
     * @param toAdd
     *            the the file or directory to add
     * @param base
     * @param addTopLevelDir
     *            specifies that the base directory itself should be included in the entry paths
     * @throws IOException
     */
    private static ArrayList<String> add(JarOutputStream out, File toAdd, File base, boolean addTopLevelDir,
            boolean subComponent, String pattern) throws IOException
    {
        // Returns the entry names written. addToJar passes this list to copy as its exclusion
        // list.
        ArrayList<String> added = new ArrayList<String>();

        if (toAdd.isDirectory())
        {
            // loop through each subfile / directory adding it to the zip output
            File[] children = toAdd.listFiles();
            for (int count = 0; count < children.length; count++)
            {
                added.addAll(add(out, children[count], base, addTopLevelDir, subComponent, pattern));
            }
        }
        else
        {
            boolean addFlag = true;
            // The pattern must match the whole file name; the directory path is not considered.
            if (pattern != null)
            {
                ZipFilterMatcher filter = new ZipFilterMatcher(pattern);// check for match
                addFlag = filter.isFileMatch(toAdd);
            }
            if (addFlag)
            {
                added.add(addEntry(out, toAdd, base, addTopLevelDir, subComponent));
            }
        }

        return added;
    }

    /**
     * adds the specified file into the zip at the base
     * 
     * @param out
     * @param toPut
     * @param base
     *            directory to add to the jar root.
     * @param addTopLevelDir
     * @param subComponent
     *            flag indicating that the base is a sub directory of the base to add to the jar.. This
     *            will be used by addTopLevelDir
     * @return
     * @throws IOException
     */
    private static String addEntry(JarOutputStream out, File toPut, File base, boolean addTopLevelDir,
            boolean subComponent) throws IOException
    {
        // With no base, the file goes to the jar root under its own name.
        if (base == null)
            base = toPut.getParentFile();

        String path = toPut.getPath();
        // Example: base C:/Temp/classes and file C:/Temp/classes/a/B.class. With addTopLevelDir
        // and subComponent the entry is classes/a/B.class; otherwise it is a/B.class.
        String parent = base.getPath();
        // when adding the top level dir the parent should be the parent directory of the base
        if (addTopLevelDir && subComponent)
        {
            parent = base.getParentFile().getPath();
        }

        // A plain string prefix test: the file path must start with parent exactly as written.
        if (!path.startsWith(parent))
            throw new IOException("base is not a valid parent path.");

        path = path.substring(parent.length());

        if (path.startsWith(File.separator))
        {
            // if starting at or above base don't start with a /
            path = path.substring(File.separator.length());
        }

        // makes sure we add it in a zip entry style
        path = path.replace(File.separator, "/");

        // Entry names always use '/', whatever the platform separator.
        JarEntry entry = new JarEntry(path);
        entry.setTime(toPut.lastModified());
        entry.setSize(toPut.length());

        out.putNextEntry(entry);
        IOUtil.copyAll(new FileInputStream(toPut), out, true, false);
        return entry.getName();
    }

    /**
     * Adds the specified file into the jar files
     * 
     * @param jar
     *            the Jar
     * @param toAdd
     *            the toAdd file to add to the Jar
     * @throws IOException
     */
    public static void addToJar(File jar, File toAdd) throws IOException
    {
        addToJar(jar, toAdd, false);
    }

    /**
     * adds the specified file into the jar files.
     * 
     * With addTopLevelDir set, a directory C:/Temp/classes would be added to the jar as /classes/the dirs
     * and files; otherwise its contents are placed at the jar root. Individual files, such as
     * C:/Temp/classes/test.class, will be added to the jar in the base path, that in this case would be
     * /test.class
     * 
     * When single files are added, the third parameter, addTopLevelDir has no effect.
     * 
     * @param jar
     *            the Jar
     * @param toAdd
     *            the toAdd file to add to the Jar
     * @param addTopLevelDir
     *            specifies whether a directory should be placed in the jar under its own name.
     * @throws IOException
     */
    public static void addToJar(File jar, File toAdd, boolean addTopLevelDir) throws IOException
    {
        addToJar(jar, toAdd, addTopLevelDir, null);
    }

    /**
     * adds the specified file into the jar files.
     * 
     * With addTopLevelDir set, a directory C:/Temp/classes would be added to the jar as /classes/the dirs
     * and files; otherwise its contents are placed at the jar root. Individual files, such as
     * C:/Temp/classes/test.class, will be added to the jar in the base path, that in this case would be
     * /test.class
     * 
     * When single files are added, the third parameter, addTopLevelDir has no effect.
     * 
     * @param jar
     *            the Jar
     * @param toAdd
     *            the toAdd file to add to the Jar
     * @param addTopLevelDir
     *            specifies whether a directory should be placed in the jar under its own name.
     * @param pattern
     *            a regular expression pattern used to select files to add to the jar. For example, use the
     *            pattern ".*\\.class" to add all class files found under a directory in the jar file.
     * @throws IOException
     */
    public static void addToJar(File jar, File toAdd, boolean addTopLevelDir, String pattern)
            throws IOException
    {
        // A bare relative name has no parent, so the file is taken by its absolute path.
        toAdd = toAdd.getAbsoluteFile();
        // create the temporary jar for the creation
        File temp = File.createTempFile("creation", ".jar");
        // The new jar is built in a temporary file and copied over the target only after all
        // writing succeeds. A failure midway leaves the original jar in place.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(temp));
        // set a flag to indicate if the operation completed
        boolean completed = false;
        ArrayList<String> added = new ArrayList<String>();

        try
        {
            // New entries are written first, then copy appends the old jar's other entries.
            if (toAdd.isDirectory())
                added = add(out, toAdd, toAdd, addTopLevelDir, true, pattern);
            else
                added.add(addEntry(out, toAdd, null, addTopLevelDir, false));

            // The added names act as the exclusion list for the old jar.
            copy(jar, out, added);
            completed = true;

        }
        finally
        {
            try
            {
                // close the streams
                out.close();
                // Nothing is added when the pattern matched no file. Once completed is set, this
                // exception or a close failure is rethrown, and the target jar is not replaced.
                if (added.isEmpty())
                    throw new ZipException("ZIP file must have at least one entry");
            }
            catch (IOException e)
            {
                // When the body itself failed, close errors are dropped so the original exception
                // propagates.
                if (completed)
                {
                    // Only throw if operation completed
                    throw e;
                }
            }

            // only move the files over if the operation completed
            try
            {
                if (completed)
                {
                    // The old jar is set aside before the temporary file is copied into its place,
                    // and put back when the copy fails.
                    File old = new File(jar.getPath() + ".old");
                    if (jar.exists())
                        jar.renameTo(old);

                    try
                    {
                        FSUtil.recursiveCopy(temp, jar);
                    }
                    catch (IOException e)
                    {
                        jar.delete();
                        old.renameTo(jar);
                        throw e;
                    }
                    old.delete();
                }
            }
            finally
            {
                // finally remove the temporary file
                temp.delete();
            }
        }
    }

}
