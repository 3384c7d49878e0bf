/*
 * Finds the file system path that a class was loaded from, and lists the class names found in a
 * jar or in a class directory. getLoadedFromPath reads the code source URL path and hands it to
 * urlToFilePath. urlToFilePath strips URL prefixes, jar entry suffixes and leading slashes on
 * Windows, and decodes percent escapes. Both listing methods use FSUtil to turn entry paths into
 * class names. staticClass returns the class of whichever method called it, found from a stack
 * trace.
 */
package com.lanvezo.pas.content.commons.util;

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

public class ClassUtil
{
    static final String CLASS_FILE_SUFFIX = ".class";
    private static final String OS_KEY = "os.name";

    /**
     * Returns null when the class has no protection domain or code source.
     */
    public static String getLoadedFromPath(Class<?> cls)
    {
        // gets the raw location from which we loaded the class and convert it
        // into a file path.

        String url = getCodeSourceLocation(cls);
        if (url == null)
            return null;

        String path = urlToFilePath(url);
        return path;
    }

    /**
     * Get the URL of the jar or class folder that this class is loaded from
     * 
     * @param c
     * @return URL String
     */
    static String getCodeSourceLocation(Class<?> c)
    {
        if (c == null || c.getProtectionDomain() == null || c.getProtectionDomain().getCodeSource() == null)
            return null;

        URL url = c.getProtectionDomain().getCodeSource().getLocation();

        // Percent escapes stay, as in /C:/My%20Dir/a.jar; urlToFilePath decodes them once.
        return url.getPath();
    }

    public static String urlToFilePath(String url)
    {
        int from = 0;
        // The last "!/" marks the end of the jar path; text after it names an entry inside the
        // jar.
        int to = url.lastIndexOf("!/");

        // "jar:file:" is tested before "jar:", so the longer prefix wins.
        if (url.startsWith("file:"))
            from = "file:".length();
        else if (url.startsWith("jar:file:"))
            from = "jar:file:".length();
        else if (url.startsWith("jar:"))
            from = "jar:".length();

        if (to < 0)
            to = url.length();
        
        // strip leading slashes on Windows
        url = url.substring(from, to);
        // If os.name is unset, the exception from contains is swallowed and the leading slashes
        // stay.
        try
        {
            while (System.getProperty(OS_KEY).contains("Windows") && url.startsWith("/"))
                url = url.substring(1);
        }
        catch (Exception e)
        {
            
        }
            
        // Trace: "jar:file:/C:/My%20Dir/a.jar!/x/Y.class" becomes "/C:/My%20Dir/a.jar", then on
        // Windows "C:/My%20Dir/a.jar", and decoding gives "C:/My Dir/a.jar".
        try
        {
            // A '+' is a plus sign in a file URL, so it is kept rather than made a space.
            url = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            // ignore non-fatal error
            url = url.replaceAll("%20", " ");
        }
         
        
    
        if(url.contains(";"))
            url  = url.split(";")[0];			
        // Only the last "!/" was cut off above, so a nested path such as
        // "/a/outer.jar!/lib/inner.jar" is reduced here to "/a/outer.jar".
        url = url.split("!/")[0];

        return url;
    }

    
    /**
     * A null or empty classPath returns location untrimmed; otherwise both parts are trimmed and
     * joined with File.pathSeparator, e.g. "a.jar" and "b.jar" give "a.jar:b.jar" on Unix.
     */
    public static String buildClasspath(String classPath, String location)
    {        
        if(classPath == null)
            classPath = "";
        
        if(classPath.isEmpty())
            return location;
        
        String newClasspath = classPath.trim() + File.pathSeparator + location.trim();
        
        return newClasspath;
    }
    
    public static List<String> getClassesFromJar(String path) throws IOException
    {
        // A ';' in the path marks a nested jar; FSUtil.getFileFromResource supplies a temporary
        // file for it, which is deleted once the listing is done.
        boolean nested = path.contains(";");
        File f = null;	
        List<String> classes = new ArrayList<String>();
        
        if(nested)
            f = FSUtil.getFileFromResource(path,"uberJarLoad", ".tmp");
        else
            f = new File(path);
        
        JarFile jar = new JarFile(f);
        
        try {
            // List all classes in jar
            Enumeration<JarEntry> entries = jar.entries();

            while (entries.hasMoreElements()) {
                JarEntry curr = entries.nextElement();

                // Directory entries and any entry not ending in ".class" are skipped.
                if (curr.isDirectory() || !curr.getName().endsWith(CLASS_FILE_SUFFIX))
                    continue;

                String className = FSUtil.convertToClassName(curr.getName());
                classes.add(className);
            }
        } finally {
            jar.close();
        }
        if(nested)
            f.delete();
        
        return classes;
    }

    /**
     * Walks the subdirectories recursively; names come from each file's path relative to base, so
     * base must be the class root.
     */
    public static List<String> getClassesFromDirectory(File source, File base) throws IOException
    {
        ArrayList<String> classes = new ArrayList<String>();
        
        for(File f : source.listFiles())
        {
            if(f.isDirectory())
                classes.addAll(getClassesFromDirectory(f , base));
            else
                if(f.getCanonicalPath().endsWith(CLASS_FILE_SUFFIX))
                {
                    String path = FSUtil.getRelativePath(f,base);
                    String className = FSUtil.convertToClassName(path);
                    classes.add(className);									
                }
        }
        return classes;
    }
    
    public static Class<?> staticClass() 
    {
        Class<?> clazz = null;
        try {
            throw new Exception();
        } catch (Exception e) {
            StackTraceElement[] stackElements = e.getStackTrace();
            // Element 0 is staticClass itself, so element 1 is the method that called it.
            String className = stackElements[1].getClassName();
            
            try
            {
                // Class.forName uses ClassUtil's own class loader; if the class cannot be found
                // there, the result is null.
                clazz = Class.forName(className);
            }
            catch (ClassNotFoundException ex)
            {
                // Silent fail, return null if this fails               
            }          
        }
        return clazz;
    }
    
}
