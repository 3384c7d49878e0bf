package com.lanvezo.pas.content.commons.util.io.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * Removes text matching the subclass pattern and puts a newline before each remaining piece.
 */
public abstract class RegExMapperStream extends WriteableInputStream
{

  String converted;
  byte[] buf;

  protected abstract String getRegEx();

  public int available() throws IOException
  {
      getAvailable();
      return converted.length();
  }

  private void getAvailable() throws IOException
  {
      // load all available chars into converted
      while (super.available() > 0)
      {
          // Goes through WriteableInputStream, so text added with addWaiting() is filtered too.
          int read = super.read(buf);
          // One char a byte, so every byte comes back out of read() as it came in.
          String raw = new String(buf, 0, read, "ISO-8859-1");
          // Matches are found per chunk of up to 1024 bytes, so a sequence split across two reads
          // stays.
          String[] split = raw.split(getRegEx());

          // add the pieces left between the matches, each after a newline
          for (int count = 0; count < split.length; count++)
          {
              converted += "\n" + split[count];
          }
      }
  }

  public int read() throws IOException
  {
      getAvailable();
      if (converted.length() == 0)
      {
          return -1;
      }
      String toReturn = converted.substring(0,1);
      converted = converted.substring(1, converted.length());
      return toReturn.charAt(0);
  }

  public RegExMapperStream(InputStream in)
  {
      super(in);
      buf = new byte[1024];
      converted = "";
  }

}
