/*
 * Sends the library's messages to one java.util.logging logger: INFO for plain writes, WARNING for
 * warnings, SEVERE for errors and critical failures. The Throwable overloads use the exception's
 * toString as the message and attach the exception itself, so handlers can print its stack trace.
 */
package Common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's log, written through java.util.logging.
 */
public class AtolaLogger
{
    private static final Logger LOGGER = Logger.getLogger(AtolaLogger.class.getName());

    public static void Write(String message)
    {
        LOGGER.log(Level.INFO, message);
    }

    public static void Write(Throwable throwable)
    {
        LOGGER.log(Level.INFO, throwable.toString(), throwable);
    }

    /** Logs an event of a block read (isRead) or written. */
    public static void Write(boolean isRead, long lba, int count, String message)
    {
        // For example, isRead true, lba 2048, count 8 and "timeout" log "Read LBA 2048, count 8:
        // timeout".
        LOGGER.log(Level.INFO, String.format("%s LBA %d, count %d: %s", isRead ? "Read" : "Write", lba, count, message));
    }

    public static void WriteInfo(String message)
    {
        Write(message);
    }

    public static void WriteWarning(String message)
    {
        LOGGER.log(Level.WARNING, message);
    }

    public static void WriteWarning(Throwable throwable)
    {
        LOGGER.log(Level.WARNING, throwable.toString(), throwable);
    }

    public static void WriteError(String message)
    {
        LOGGER.log(Level.SEVERE, message);
    }

    public static void WriteError(Throwable throwable)
    {
        LOGGER.log(Level.SEVERE, throwable.toString(), throwable);
    }

    /** An error after which the library cannot go on as asked. */
    public static void WriteCritical(Throwable throwable)
    {
        // The "Critical: " prefix is all that sets these apart from WriteError, which logs at the
        // same SEVERE level.
        LOGGER.log(Level.SEVERE, "Critical: " + throwable, throwable);
    }
}
