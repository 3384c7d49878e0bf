/*
 * Consumes an input stream in run and reports an XML summary.
 */
package com.lanvezo.pas.content.commons.shell.simulator.visualization;

import java.io.InputStream;

public interface IShellVisualizer
{
	void run(InputStream in);
	String getXMLSummary();
}
