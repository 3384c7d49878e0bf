/*
 * A runnable script runner that reports its captured output, the commands left, whether it has
 * completed, and any exception text.
 */
package com.lanvezo.pas.content.commons.shell.simulator;

public interface IScriptRunner extends Runnable {

    public String getoutput();

    public int getCommandsLeft();

    public boolean completed();
    
    public String getException();
    
    public void setCaptureOutput(boolean captureOutput);
}
