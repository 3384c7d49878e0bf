/*
 * Copies each resource whose relative path matches a glob into the output folder at that path, via
 * FSUtil.output with its modification time, and rejects targets whose canonical path escapes the
 * folder.
 */
package com.lanvezo.pas.content.commons.util.resource.handlers;

import com.lanvezo.pas.content.commons.util.FSUtil;
import com.lanvezo.pas.content.commons.util.resource.IResourceHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutputAsFileHandler implements IResourceHandler {

  File outputFolder;
  Pattern pattern;

  public OutputAsFileHandler(final File outputFolder, final String glob) {
    this.outputFolder = outputFolder;
    // Dots are escaped first, so "*.css" becomes ".+\.css"; matches() needs the whole path, so
    // "a/b.css" matches but ".css" does not.
    String regex = glob
        .replace(".", "\\.")
        .replace("*", ".+")
        .replace("?", ".");
    pattern = Pattern.compile(regex);
  }

  @Override
  public void handleResource(final InputStream is, final String relativePath, final Date modifiedTime)
      throws IOException
  {
    Matcher matcher = pattern.matcher(relativePath);
    if (!matcher.matches()) return;

    File target = new File(outputFolder, relativePath);
    if (!isInsideOutputFolder(target)) {
      throw new IOException("Resource path is outside the output folder: " + relativePath);
    }

    FSUtil.output(is, target, modifiedTime);
  }

  private boolean isInsideOutputFolder(final File target) throws IOException {
    String base = outputFolder.getCanonicalPath();
    // The trailing separator keeps a sibling such as "/out2" from passing for "/out".
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    return target.getCanonicalPath().startsWith(base);
  }

}
