package com.lanvezo.pas.content.commons.util.jar;

import com.lanvezo.pas.content.commons.util.FSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarLoader {

	public JarLoader() {
	}

	/**
	 * Returns the absolute path of the jar or folder the given class was loaded from.
	 */
	public static String getJarFileName(Class<?> c)
	{
	    String jarURLString;
	    try
	    {
	        // Turning the code-source URL into a file gives a real path; if that throws, the URL
	        // text is trimmed by hand below.
	        File jarfile = new File( c.getProtectionDomain().getCodeSource().getLocation().toURI() );
	        jarURLString = jarfile.getCanonicalPath();
	    }
	    catch (Exception ex)
	    {
	        jarURLString = c.getProtectionDomain().getCodeSource().getLocation().toString();
	        
				if ( jarURLString.endsWith("!/") )
				{
					// A jar: URL ends with "!/", which is not part of the file path.
					jarURLString = jarURLString.substring( 0, jarURLString.length()-2 );
				}
				
				if ( jarURLString.startsWith( "jar:file:" ) )
				{
					// 9 is the length of "jar:file:".
					jarURLString = jarURLString.substring( 9, jarURLString.length() ); //9 is length for file
				}
				else if ( jarURLString.startsWith( "file:" ) )
				{
					jarURLString = jarURLString.substring( 5, jarURLString.length() ); //5 is length for file:
				}
				else
				{
					jarURLString = jarURLString.substring( 4, jarURLString.length() ); //4 is length for jar
				}
				
				//check for currupted space
				jarURLString = jarURLString.replaceAll( "%20", " " );
				
				File f = new File(jarURLString);
				// If the path does not exist as written, the leading slash is dropped, e.g.
				// "/C:/lib/a.jar" becomes "C:/lib/a.jar".
				if(!f.exists())
				{
					// for unix compilation, to kill the leading slash
					if ( jarURLString.startsWith("/") )
					{
						jarURLString = jarURLString.substring(1);
					}
				}
	    }
	    
	    return jarURLString;
	}
	
	/**
	 * compositeName is "outer;inner": everything after the first ';' is looked up as a class-path
	 * resource. Without a ';', indexOf gives -1, so the whole string is used. The resource is
	 * copied to a temp file with the given suffix, which the caller must delete.
	 */
	public static File loadFromUberJar(String compositeName, String suffix) throws IOException
	{
		return FSUtil.getFileFromResource( compositeName, "uberJarLoad", suffix );
	}
	
	/**
	 * Creates parent folders as needed, then copies the stream and stamps the modification time.
	 * The input stream is left open for the caller.
	 */
	public static void output( InputStream entry, File newPath, Date archiveTime ) throws IOException
	{
		File folder = new File( newPath.getParent() );
		if ( !folder.exists() ) folder.mkdirs();
		newPath.createNewFile();
		FileOutputStream out = new FileOutputStream( newPath );
		try
		{
			byte[] buf = new byte[1024];
			int nRead = 0;
			// read returns -1 at the end of the stream, which ends the loop; zero-length reads are
			// skipped.
			while ( nRead >= 0 )
			{
				nRead = entry.read( buf, 0, buf.length );
				if ( nRead <= 0 ) continue;
				out.write( buf, 0, nRead );
			}
		}
		finally
		{
			out.close();
		}
		newPath.setLastModified( archiveTime.getTime() );
	}
	
	private static void loadFromJar( File source, IJarLoaderDefinition loader ) throws IOException
	{
		JarFile jar = new JarFile( source );
		
		try
		{
			Enumeration<JarEntry> entries = jar.entries();
			while( entries.hasMoreElements() )
			{
				JarEntry curr = entries.nextElement();
				// Only file entries under "folder/" are passed on, named relative to it: with
				// folder "conf", "conf/a/b.xml" arrives as "a/b.xml".
				if ( !curr.getName().startsWith( loader.getFolderToLoad() + "/" ) || curr.isDirectory() ) continue;
				int start = (loader.getFolderToLoad() + "/").length();
				String name = curr.getName().substring( start, curr.getName().length() );
				InputStream entry = jar .getInputStream( curr );
				try
				{
					loader.load( entry, name );
				}
				finally{
					entry.close();
				}
			}
		}
		finally{
			jar.close();
		}
	}
	
	private static void loadFromDirectory( File source, IJarLoaderDefinition loader ) throws IOException
	{
		// Recurses into subfolders, but each file is passed on under its bare file name, without
		// the subfolder path.
		for ( int count = 0; count < source.listFiles().length; count++ )
		{
			File curr = source.listFiles()[count];
			if ( !curr.isDirectory() )
			{
				String name = curr.getName();
				InputStream entry = new FileInputStream( curr );
				try
				{
					loader.load( entry, name );
				}
				finally{
					entry.close();
				}
			}
			else
			{
				loadFromDirectory( curr, loader );
			}
		}
	}
	
	/**
	 * Loads the files under the loader's folder from a jar, a nested jar or a development folder.
	 * 
	 * @param jarPath
	 * 			The location of the target jar or development folder, could be a nested
	 * 			jar in a composite form outer_jar;nested location.
	 * @param loader
	 * 			How to output the file once read in.
	 * @throws IOException if the specified folder or file is not found.
	 */
	public static void loadFromJar( String jarPath, IJarLoaderDefinition loader ) throws IOException
	{
		boolean nested = jarPath.contains( ";" );
		File f = null;
		// A nested jar is first copied out to a temp file, which is deleted once loading finishes.
		if ( nested ) f = loadFromUberJar( jarPath, loader.getFolderToLoad() );
		else f = new File( jarPath );
		try
		{
			// A directory is treated as a development layout, so the loader's folder is appended
			// to it.
			if ( f.isDirectory() )
			{
				loadFromDirectory
				( 
						new File
						( 
								f.getCanonicalPath() + 
								System.getProperty( "file.separator" ) + 
								loader.getFolderToLoad()
						),
						loader
				);
			}
			else loadFromJar( f, loader );
		}
		finally
		{
			if ( nested ) f.delete();
		}
	}
}
