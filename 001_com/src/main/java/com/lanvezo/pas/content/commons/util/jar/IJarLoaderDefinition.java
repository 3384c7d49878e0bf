package com.lanvezo.pas.content.commons.util.jar;

import java.io.IOException;
import java.io.InputStream;

/**
 * Callback for JarLoader: supplies the folder to read and receives each file found under it.
 */
public interface IJarLoaderDefinition {
	/**
	 * Called once per file; the caller closes the stream after this returns.
	 */
	public void load (InputStream entry, String path) throws IOException;
	/**
	 * This is the folder, relative to the jar or directory, of files to be loaded.
	 * @return
	 */
	public String getFolderToLoad();
}
