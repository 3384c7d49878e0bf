package com.lanvezo.pas.content.commons.util.resource;

import com.lanvezo.pas.content.commons.util.FSUtil;
import com.lanvezo.pas.content.commons.util.io.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ResourceFetcher {

  String resourcePath;
  String relativePath;
  IResourceHandler handler;

  public ResourceFetcher(
      final String resourcePath, final String relativePath, final IResourceHandler handler)
  {
    this.resourcePath = resourcePath;
    this.relativePath = relativePath;
    this.handler = handler;
  }

  public void fetchResources() throws IOException {

    // the resource to be extracted can be either an exploded folder or an archive

    // if the resource is contained within a nested jar, it needs to be extracted from the outer jar first;
    // the extracted file is deleted afterwards

    boolean nested = resourcePath.contains(";");
    File f = null;
    if (nested) {
      f = FSUtil.getFileFromResource(resourcePath, "nestedJar", relativePath);
    } else {
      f = new File(resourcePath);
    }

    try {
      if (f.isDirectory()) {
        processFolder(new File(f.getCanonicalPath(), relativePath));
      } else {
        processArchive(f);  // JAR, ZIP
      }
    } finally {
      if (nested) {
        f.delete();
      }
    }

  }

  void processArchive(final File archive) throws IOException {
    JarFile jar = new JarFile(archive);
    // The trailing slash stops a sibling such as "conf2/" from matching "conf". Names passed on
    // drop this prefix, so "conf/a/b.xml" becomes "a/b.xml".
    String wantedFolder = relativePath + "/";

    try {
      Enumeration<JarEntry> entries = jar.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        if (!entry.getName().startsWith(wantedFolder)) continue;
        // Directory entries hold no content. The files below them appear as entries of their own.
        if (entry.isDirectory()) continue;

        InputStream is = jar.getInputStream(entry);
        String name = entry.getName().substring(wantedFolder.length());
        Date date = new Date(entry.getTime());
        try {
          handler.handleResource(is, name, date);
        } finally {
          // Closed here even if the handler throws, so the handler must not keep the stream.
          IOUtil.close(is);
        }
      }
    }  finally {
      jar.close();
    }

  }

  void processFolder(final File folder) throws IOException {

    // A missing folder holds no files, as an archive without the folder has no entries.
    if (!folder.isDirectory()) {
      return;
    }
    // Recurses into subfolders, so files at any depth are passed to the handler.
    for (final File f: folder.listFiles()) {

      if (f.isDirectory()) {
        processFolder(f);
        continue;
      }

      InputStream is = new FileInputStream(f);
      // Names stay relative to the top folder rather than the file's own parent, so nested files
      // keep their subpath.
      final File baseFolder = new File(resourcePath, relativePath);
      String name = FSUtil.getRelativePath(f, baseFolder);
      Date date = new Date(f.lastModified());
      try {
        handler.handleResource(is, name, date);
      } finally {
        IOUtil.close(is);
      }

    }

  }

}
