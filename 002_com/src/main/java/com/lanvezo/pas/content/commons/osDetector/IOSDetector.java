/*
 * Declares the operating-system families a detector can report and a method returning the current
 * one.
 */
package com.lanvezo.pas.content.commons.osDetector;

public interface IOSDetector {
    public enum OS {
        WINDOWS,
        LINUX,
        SOLARIS,
        SUNOS,
        HPUX,
        AIX,
        MAC_OS
    }

    /**
     * returns the current os.
     */
    public OS getOS() throws Exception;
}
