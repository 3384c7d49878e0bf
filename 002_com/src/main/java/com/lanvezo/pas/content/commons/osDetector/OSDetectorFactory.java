/*
 * Creates IOSDetector instances by looking up a detector type in a static type-to-class map and
 * instantiating that class reflectively; the string overload converts its argument to the enum
 * first.
 */
package com.lanvezo.pas.content.commons.osDetector;

import java.util.HashMap;

public class OSDetectorFactory {
    public static enum OS_DETECTOR_TYPE {
        LOCAL,
    }
    private static HashMap<OS_DETECTOR_TYPE, Class<? extends IOSDetector>
            > detectorMap = new HashMap<OS_DETECTOR_TYPE,
            Class<? extends IOSDetector>>();
    static {
        detectorMap.put(OS_DETECTOR_TYPE.LOCAL, LocalOSDetector.class);
    }

    /***
     * Creates and returns the executor
     */
    public static IOSDetector getExecutor(String name) throws
            Exception{
        // valueOf is case-sensitive, so "LOCAL" resolves while "local" throws
        // IllegalArgumentException.
        return getExecutor(OS_DETECTOR_TYPE.valueOf(name));
    }
    /***
     * Creates and returns the executor
     */
    public static IOSDetector getExecutor(OS_DETECTOR_TYPE name) throws
            Exception{
        return detectorMap.get(name).newInstance();
    }
}
