package com.lanvezo.pas.content.commons.util;

import com.lanvezo.pas.content.commons.util.io.IOUtil;
import com.lanvezo.pas.content.commons.util.jar.JarLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

/**
 * File-system helpers: resources copied out to files, relative paths, class names from paths.
 */
public class FSUtil
{
    /**
     * compositeName is "outer;inner": the class-path resource named after the first ';' is copied to
     * a new temporary file, which the caller must delete.
     */
    public static File getFileFromResource(String compositeName, String prefix, String suffix) throws IOException
    {
        String resource = compositeName.substring(compositeName.indexOf(";") + 1);
        File out = File.createTempFile(prefix, suffix);
        InputStream in = FSUtil.class.getClassLoader().getResourceAsStream(resource);
        try
        {
            output(in, out, new Date());
        }
        finally
        {
            IOUtil.close(in);
        }
        return out;
    }

    /**
     * Writes the stream to the file, creating its folders, and stamps the modification time.
     */
    public static void output(InputStream in, File file, Date modified) throws IOException
    {
        JarLoader.output(in, file, modified);
    }

    /**
     * "a/b/C.class" gives "a.b.C".
     */
    public static String convertToClassName(String path)
    {
        if (path.endsWith(ClassUtil.CLASS_FILE_SUFFIX))
            path = path.substring(0, path.length() - ClassUtil.CLASS_FILE_SUFFIX.length());
        return path.replace('/', '.').replace('\\', '.');
    }

    /**
     * The path of file below base, '/'-separated, comparing canonical forms.
     */
    public static String getRelativePath(File file, File base) throws IOException
    {
        String relative = base.getCanonicalFile().toPath().relativize(file.getCanonicalFile().toPath()).toString();
        return relative.replace(File.separatorChar, '/');
    }

    /**
     * Copies a file, or a folder with everything below it, to target.
     */
    public static void recursiveCopy(File source, File target) throws IOException
    {
        if (source.isDirectory())
        {
            target.mkdirs();
            for (File child : source.listFiles())
                recursiveCopy(child, new File(target, child.getName()));
            return;
        }
        IOUtil.copyAll(new FileInputStream(source), new FileOutputStream(target), true, true);
        target.setLastModified(source.lastModified());
    }

    /**
     * Writes text to the file at path, replacing what it held.
     */
    public static void write(String path, String text) throws IOException
    {
        Writer writer = new OutputStreamWriter(new FileOutputStream(path));
        try
        {
            writer.write(text);
        }
        finally
        {
            writer.close();
        }
    }
}
