package com.spinn3r.log5j;

/**
 * Stand-in for log5j, which no registry serves: a logger named after the calling class, handing
 * on to log4j.
 */
public class Logger
{
    private final org.apache.log4j.Logger log;

    private Logger(String name)
    {
        log = org.apache.log4j.Logger.getLogger(name);
    }

    public static Logger getLogger()
    {
        return new Logger(new Throwable().getStackTrace()[1].getClassName());
    }

    public void warn(Object message)
    {
        log.warn(message);
    }

    public void error(String message, Throwable cause)
    {
        log.error(message, cause);
    }
}
