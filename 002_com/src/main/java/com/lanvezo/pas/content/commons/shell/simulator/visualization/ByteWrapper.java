package com.lanvezo.pas.content.commons.shell.simulator.visualization;

/**
 * Holds one byte, which a ScreenTask sets for the screen position it is processing.
 */
public class ByteWrapper
{
	private byte value;

	public byte getValue()
	{
		return value;
	}

	public void setValue(byte value)
	{
		this.value = value;
	}
}
