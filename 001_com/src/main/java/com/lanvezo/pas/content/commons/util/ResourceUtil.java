package com.lanvezo.pas.content.commons.util;

import com.lanvezo.pas.content.commons.util.resource.IResourceHandler;
import com.lanvezo.pas.content.commons.util.resource.ResourceFetcher;
import com.lanvezo.pas.content.commons.util.resource.handlers.OutputAsFileHandler;

import java.io.File;
import java.io.IOException;

/**
 * Delivers a resource or set of resources to a location
 * 
 * 
 */
public class ResourceUtil
{
    /**
     * Output a single file to outputFolder, with a specified glob for pattern-matching the contents of a
     * resource file
     * 
     * @param jarPath
     *            path to the jar to fetch the resources from
     * @param resPath
     *            path to either the single file to deliver or the folder containing multiple resources to
     *            deliver
     * @param glob
     *            Pattern for fetching resources (eg: *.py for all python source files)
     * @param outputFolder
     *            folder to which to deliver the resources
     */
    public static void OutputAsFile(String jarPath, String resPath, String glob, File outputFolder)
            throws IOException
    {
        // The glob selects which resources under resPath are delivered to outputFolder.
        IResourceHandler handler = new OutputAsFileHandler(outputFolder, glob);

        // The fetcher reads resPath from the jar at jarPath and hands each resource to handler.
        ResourceFetcher rf = new ResourceFetcher(jarPath, resPath, handler);
        rf.fetchResources();
    }

    /**
     * Output the resources found at res to files on the filesystem at the outputFolder location
     * 
     * @param jarPath
     *            path to the jar to fetch the resources from
     * @param resPath
     *            path to the resources to deliver
     * @param outputFolder
     *            folder to which to deliver the resources
     */
    public static void OutputAsFiles(String jarPath, String resPath, File outputFolder) throws IOException
    {
        // The "*" glob delivers every resource under resPath.
        OutputAsFile(jarPath, resPath, "*", outputFolder);

    }

    /**
     * Output the resource file or directory found in file to the directory outputFolder
     * 
     * @param jarFile
     *            the file of the jar to fetch resources from
     */
    public static void OutputAsFiles(File jarFile, String relPath, File outputFolder) throws IOException
    {
        // The canonical path resolves relative parts before the path is used. This step can itself
        // throw IOException.
        OutputAsFiles(jarFile.getCanonicalPath(), relPath, outputFolder);

    }

}
