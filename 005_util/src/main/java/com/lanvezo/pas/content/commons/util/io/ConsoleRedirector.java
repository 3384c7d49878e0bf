/*
 * Sends System.out and System.err into one file and later puts the console back. redirect() saves
 * the current console streams, rolls an existing file over to numbered backups when rollover is
 * set, and then opens a buffered stream that appends to the file and installs it for both outputs.
 * restore() closes that file stream and reinstates whichever saved streams it still holds, so it
 * is meant to follow redirect().
 */
package com.lanvezo.pas.content.commons.util.io;

import com.spinn3r.log5j.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public
class ConsoleRedirector
  {

  // Members
  // ........................................................................
  Logger log = Logger.getLogger(  );

  File file;
  boolean rollover;
  boolean append = true;

  PrintStream consoleOut;
  PrintStream consoleErr;
  PrintStream out;

  /**
   * Upper bound on numbered backups kept by rollover(); older ones beyond this index are dropped
   * by log4j.
   */
  int MAX_ROLLOVER_BACKUPS = 100;


  // Constructor
  // ........................................................................
  public
  ConsoleRedirector( File file )
    {
    this( file, true );
    }

  public
  ConsoleRedirector( File file, boolean rollover )
    {
    this.file = file;
    this.rollover = rollover;
    }


  // Methods
  // ........................................................................

  public
  void
  redirect(  )
    {
    // Saved first, so restore() puts back these same streams even when the file cannot be opened.
    this.consoleOut = System.out;
    this.consoleErr = System.err;

    if( file.exists( ) && rollover )
      {
      rollover(  );
      }

    initPrintStream(  );
    // A file that cannot be opened leaves the console as it is.
    if( out == null )
      return;

    System.setOut( out );
    System.setErr( out );
    }

  public
  void
  restore(  )
    {
    if( out != null )
      {
      // The file stream is closed before the console streams come back, so nothing more is written
      // to it after restore().
      IOUtil.close( out );
      out = null;
      }

    if( consoleOut != null )
      {
      System.setOut( consoleOut );
      consoleOut = null;
      }

    if( consoleErr != null )
      {
      System.setErr( consoleErr );
      consoleErr = null;
      }
    }

  // Use log4j to rollover the out file
  void
  rollover(  )
    {
    try
      {
      org.apache.log4j.RollingFileAppender roller =
        new org.apache.log4j.RollingFileAppender(
          new org.apache.log4j.SimpleLayout(  ), file.getPath(  ), append );
      roller.setMaxBackupIndex( MAX_ROLLOVER_BACKUPS );
      // Renames the file to file.1 and shifts any existing backups up by one index; the next open
      // then starts an empty file.
      roller.rollOver(  );
      roller.close(  );
      }
    catch( IOException ioe )
      {
      log.warn( "Log file error:" + getPath( file ) );
      log.error( "Cause", ioe );
      }
    }

  void
  initPrintStream(  )
    {
    try
      {
      FileOutputStream fos             = new FileOutputStream( file, append );
      BufferedOutputStream bos         = new BufferedOutputStream( fos );

      // No autoflush is requested, so output sits in the buffer until it fills, is flushed, or
      // restore() closes it.
      out = new PrintStream( bos );
      }
    catch( FileNotFoundException fnfe )
      {
      log.warn( "Cannot create file:" + getPath( file ) );
      log.error( "Cause", fnfe );
      }
    }


  /**
   * Gives the canonical path, or the absolute path if resolving the canonical one throws, and null
   * for a null file.
   */
  public static
  String
  getPath( File f )
    {
      if( f == null )
        return null;

      String path = null;
      try
        {
        path = f.getCanonicalPath(  );
        }
      catch( IOException ioe )
        {
        path = f.getAbsolutePath(  );
        }

      return path;
    }

  } // ConsoleRedirector
