/*
 * Callback given each fetched resource's stream, folder-relative path and modification time.
 */
package com.lanvezo.pas.content.commons.util.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public interface IResourceHandler {
  void handleResource(InputStream is, String relativePath, Date modifiedTime) throws IOException;
}
