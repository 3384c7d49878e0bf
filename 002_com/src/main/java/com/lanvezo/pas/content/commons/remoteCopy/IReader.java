/*
 * Exposes a file together with its name through two accessors.
 */
package com.lanvezo.pas.content.commons.remoteCopy;

import java.io.File;

public interface IReader {
	public String getFileName();

	public File getFile();
}
