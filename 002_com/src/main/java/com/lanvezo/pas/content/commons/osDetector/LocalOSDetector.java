/*
 * Maps the JVM's os.name system property to an IOSDetector.OS value by substring matching, and
 * throws an exception when no known family matches.
 */
package com.lanvezo.pas.content.commons.osDetector;

import java.util.Arrays;

public class LocalOSDetector implements IOSDetector {

    private final String OS_KEY = "os.name";

    @Override
    public OS getOS() throws Exception{
        String os = System.getProperty(OS_KEY);
        // Checks run from top to bottom and the first substring found wins; for example "Mac OS X"
        // contains "Mac OS" and yields MAC_OS.
        if(os.contains("Windows")) {
            return OS.WINDOWS;
        } else if (os.contains("Linux")) {
            return OS.LINUX;
        } else if (os.contains("Solaris")) {
            return OS.SOLARIS ;
        } else if (os.contains("SunOS")) {
            return OS.SUNOS ;
        } else if (os.contains("HP-UX")) {
            return OS.HPUX ;
        } else if (os.contains("AIX")) {
            return OS.AIX ;
        } else if (os.contains("Mac OS")) {
            return OS.MAC_OS ;
        }
        throw new Exception("Could not detect the OS. Java returned: " +
                os + ". Supported OS'es: " + Arrays.asList(
                OS.values()));
    }
}
