package com.lanvezo.pas.content.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

public class JarUtil
{

	/**
	 * Copies every entry except names in exclude, so newly added files replace the old ones; a
	 * missing source jar adds nothing.
	 */
	private static void copy(File jarSource, JarOutputStream destination, ArrayList<String> exclude) throws IOException
	{
		if (!jarSource.exists())
		{return;}
		JarFile unjarred = new JarFile(jarSource);
		try
		{
			for (Enumeration<JarEntry> entries = unjarred.entries(); entries.hasMoreElements();)
			{
				JarEntry curr = entries.nextElement();
				if (exclude.contains(curr.getName()))
				{
					continue;
				}
				destination.putNextEntry(curr);
				com.lanvezo.pas.content.commons.util.io.IOUtil.copyAll(unjarred.getInputStream(curr),
						destination, true, false);
			}
		}
		finally
		{
			unjarred.close();
		}
	}

	/**
	 * Walks directories depth-first and returns every entry name written.
	 */
	private static ArrayList<String> add(JarOutputStream out, File toAdd, File base,
			boolean addTopLevelDir, boolean subComponent) throws IOException
	{
		ArrayList<String> added = new ArrayList<String>();
		if (toAdd.isDirectory())
		{
			File[] children = toAdd.listFiles();
			for (int count = 0; count < children.length; count++)
			{
				added.addAll(add(out, children[count], base, addTopLevelDir, subComponent));
			}
		}
		else
		{
			
			added.add(addEntry(out, toAdd, base, addTopLevelDir, subComponent));
		}
		return added;
	}

	
	/**
	 * The entry name is the path relative to base with '/' separators: base /tmp/dist and file
	 * /tmp/dist/lib/a.jar give "lib/a.jar", or "dist/lib/a.jar" when the top-level directory is
	 * kept.
	 */
	private static String addEntry(JarOutputStream out, File toPut, File base,
			boolean addTopLevelDir, boolean subComponent) throws IOException
	{
		if (base == null)
		{
			base = toPut.getParentFile();
		}
		String path = toPut.getCanonicalPath();
		String parent = base.getCanonicalPath();
		if (addTopLevelDir && subComponent)
		{
			
			parent = base.getParentFile().getCanonicalPath();
		}
		// Throws when the file does not lie under the chosen parent.
		if (!path.startsWith(parent))
		{
			throw new IOException("base is not a valid parent path.");
		}
		path = path.substring(parent.length());
		if (path.startsWith(File.separator))
		{
			path = path.substring(File.separator.length());
		}
		path = path.replace(File.separator, "/");
		JarEntry entry = new JarEntry(path);
		entry.setTime(toPut.lastModified());
		entry.setSize(toPut.length());
		out.putNextEntry(entry);
		com.lanvezo.pas.content.commons.util.io.IOUtil.copyAll(new FileInputStream(toPut), out, true, false);
		return entry.getName();
	}

	public static void addToJar(File jar, File toAdd) throws IOException
	{
		addToJar(jar, toAdd, false);
	}

	/**
	 * Rebuilds into a temp file with new entries first, then old entries not overwritten; the
	 * original jar is replaced only after all writing succeeded.
	 */
	public static void addToJar(File jar, File toAdd, boolean addTopLevelDir) throws IOException
	{
		File temp = File.createTempFile("creation", ".jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(temp));
		boolean completed = false;
		try
		{
			ArrayList<String> added = new ArrayList<String>();
			if (toAdd.isDirectory())
			{
				added = add(out, toAdd, toAdd, addTopLevelDir, true);
			}
			else
			{
				added.add(addEntry(out, toAdd, null, addTopLevelDir, false));
			}
			copy(jar, out, added);
			completed = true;
		}
		finally
		{
			try
			{
				out.close();
			}
			catch (IOException e)
			{
				// A close failure is rethrown only on success, so it does not hide an earlier
				// exception.
				if (completed)
				{
					throw e;
				}
			}
			try
			{
				if (completed)
				{
					if (jar.exists())
					{
						jar.delete();
					}
					FSUtil.recursiveCopy(temp, jar);
				}
			}
			finally
			{
				// The temp file is removed in every case.
				temp.delete();
			}
		}
	}
}
