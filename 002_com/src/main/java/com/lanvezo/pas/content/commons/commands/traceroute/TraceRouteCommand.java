package com.lanvezo.pas.content.commons.commands.traceroute;

import com.lanvezo.pas.content.commons.commands.SimpleCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is the base class for all Traceroute commands
 */
public abstract class TraceRouteCommand extends SimpleCommand {

    /** The name of this command */
    public final static String TRACEROUTE_COMMAND = "Trace Route command";

    /** The Timeout used by TRACEROUTE Commands */
    public static final int DEFAULT_TIMEOUT = 1000;

    /**
     * This method is called when an object of this class is instantiated
     *
     * @throws Exception if there is an invalid input argument
     */
    public TraceRouteCommand(String os) throws Exception {
        // parsedResults is built after the superclass constructor returns, so each field starts as
        // an empty string.
        super(TRACEROUTE_COMMAND, os);
        setupParsedResultsMap();
    }

    /**
     * All possible TRACEROUTE command results
     */
    public enum OUTPUT_FIELDS {
        /** All error occurred while executing/parsing the traceroute command*/
        ERROR,
        /** The exit code*/
        RETURN_CODE,
        /** The target we performed a traceroute too*/
        ADDRESS,
        /** The list of hops each traceroute packet went through in getting to the target*/
        HOPS,
        /** The list of round trip times for each packet */
        TIMES
    }

    /**
     * All possible TRACEROUTE command arguments
     */
    public enum INPUT_ARGS {
        /** The ip address or hostname of the target */
        TARGET,
        /** Maximum number of hops */
        MAX_HOPS,
        /** Request timeout in milliseconds */
        TIMEOUT
    }

    /** All possible TRACEROUTE Command executor types */
    public enum COMMAND_EXECUTOR_TYPE {
        local,
        ssh,
        Telnet,
        WMI
    };

    /**
     * Returns a List of names of the possible results from the TRACEROUTE command. 
     * @return a List<String> of the TRACEROUTE results
     */
    @Override
    public List<String> getResultNames() {
        List<String> resultNames = new ArrayList<String>();
        // Names come out in the declaration order of OUTPUT_FIELDS.
        for (OUTPUT_FIELDS o : OUTPUT_FIELDS.values()) {
            resultNames.add(o.name());
        }
        return resultNames;
    }

    /**
     * Sets up the parsedResults Map with all keys set to empty values.
     * Used by the constructor to initialize the parsedResults Map.
     */
    public void setupParsedResultsMap() {
        parsedResults = new HashMap<String, String>();

        // Every OUTPUT_FIELDS key is present. When parsing stops early, callers see empty strings
        // rather than missing keys.
        for (OUTPUT_FIELDS o : OUTPUT_FIELDS.values()) {
            parsedResults.put(o.name(), "");
        }
    }
}
