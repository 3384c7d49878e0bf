/*
 * Streams bytes from an indexed source into screen cells, one byte per call, and stops after
 * maxOffset bytes. Subclasses supply each byte through process(int), and line-break bytes raise
 * nextLine instead of being written.
 */
package com.lanvezo.pas.content.commons.shell.simulator.visualization;

public abstract class linearUpdateTask extends ScreenTask
{
	int maxOffset;
	int offsetIndex;
	boolean completed;
	boolean nextLine;
	int newlines;
	public linearUpdateTask(int length)
	{
		this.maxOffset = length;
		completed = false;
		nextLine = false;
		newlines = 0;
		offsetIndex = 0;
	}
	public abstract byte process(int index);
	@Override
	public final void process(int x, int y, ByteWrapper val)
	{
		nextLine = false;
		byte read = process(offsetIndex);
		// a carriage return, or a line feed not preceded by one, starts a new line
		if(read == 13 || (read == 10 && process(offsetIndex-1) != 13))
		{
			nextLine = true;
		}else{
			val.setValue(read);
		}
		// The offset advances even on a line break, so that byte is consumed rather than shown.
		offsetIndex++;
		if(offsetIndex >= maxOffset)
		{
			completed = true;
		}
	}
	
	@Override
	public boolean completed()
	{
		return completed;
	}
	@Override
	public boolean nextLine()
	{
		return nextLine || completed;
	}

}
