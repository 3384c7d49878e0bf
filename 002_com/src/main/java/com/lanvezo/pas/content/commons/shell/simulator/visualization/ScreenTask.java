/*
 * Per-cell screen operation; completion and line-break checks default to false unless overridden.
 */
package com.lanvezo.pas.content.commons.shell.simulator.visualization;

public abstract class ScreenTask
{
	public abstract void process(int x, int y ,ByteWrapper val);
	public boolean completed()
	{
		return false;
	}
	public boolean nextLine()
	{
		return false;
	}
}
