package com.lanvezo.pas.content.commons.util.io;

import com.lanvezo.pas.content.commons.util.FSUtil;
import com.spinn3r.log5j.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.SimpleLayout;

/**
 * Sends System.out and System.err to the same file; restore() puts the saved console streams back
 * and closes the file stream.
 */
public class ConsoleRedirector {

  
  
  Logger log = Logger.getLogger();
  
  File file;
  
  boolean rollover;
  
  boolean append = true;
  
  PrintStream consoleOut;
  
  PrintStream consoleErr;
  
  PrintStream out;
  
  int MAX_ROLLOVER_BACKUPS = 100;
  
  public ConsoleRedirector(File file) {
    this(file, true);
  }
  
  public ConsoleRedirector(File file, boolean rollover) {
    this.file = file;
    this.rollover = rollover;
  }
  
  public void redirect() {
    
    // Saved before being replaced so restore() can put them back. A second redirect() before
    // restore() would save the file stream here instead of the console.
    consoleOut = System.out;
    consoleErr = System.err;
    
    // rollover the stream if necessary
    if (file.exists() && rollover) {
      rollover();
    }
    
    initPrintStream();
    
    System.setOut(out);
    System.setErr(out);
    
    
  }
  
  /**
   * Each field is null-checked and cleared, so calling this without redirect(), or twice, changes
   * nothing.
   */
  public void restore() {
    
    if (out != null) {
      IOUtil.close(out);
      out = null;
    }
    
    if (consoleOut != null) {
      System.setOut(consoleOut);
      consoleOut = null;
    }
    
    if (consoleErr != null) {
      System.setErr(consoleErr);
      consoleErr = null;
    }
  }
  
  void rollover() {
    
    try {
      
      // Opened in append mode so building the appender does not truncate the file. The existing
      // file is moved aside into numbered backups, at most MAX_ROLLOVER_BACKUPS of them.
      RollingFileAppender roller =
        new RollingFileAppender(new SimpleLayout(), file.getPath(), append);
      
      roller.setMaxBackupIndex(MAX_ROLLOVER_BACKUPS);
      
      roller.rollOver();
      
      roller.close();
      
    } catch (IOException e) {
      log.warn("Log file error:" + FSUtil.getPath(file));
      log.error("Cause", e);
    }
  }
  
  void initPrintStream() {

    try {
      
      // Append mode keeps the existing content when rollover is off or the roll fails.
      FileOutputStream fos = new FileOutputStream(file, append);
      // The stream has no autoflush, so output reaches the file only when the buffer fills, on
      // flush, or on close in restore().
      BufferedOutputStream bos = new BufferedOutputStream(fos);
      
      out = new PrintStream(bos);
      
    } catch (FileNotFoundException e) {
      log.warn("Cannot create file:" + FSUtil.getPath(file));
      log.error("Cause", e);
    }
    
  }
  
}
