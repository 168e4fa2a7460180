package com.mivedor.wedding.planner.organizer;

import android.util.Log;

/**
 * Thin wrapper over Log that does nothing unless BuildFlags.debugLogging is true, so log calls may
 * stay in release code.
 */
public class DebugLog {

    // Define if we are in debug mode and log messages should be sent to logcat
    // or not.
    static final boolean debugEnabled = BuildFlags.debugLogging;

    /**
     * Just logs a debug message.
     *
     * @param className    (String) The tag under which the message is logged.
     * @param debugMessage (String) The message that should be logged.
     */
    public static void logDebug(String className, String debugMessage) {

        // Only do the logging if the debug log is enabled
        if (debugEnabled) {
            // Now just log the message.
            Log.d(className, debugMessage);
        }

    }

    /**
     * Just logs an error message.
     *
     * @param className    (String) The tag under which the message is logged.
     * @param debugMessage (String) The message that should be logged.
     */
    public static void logError(String className, String debugMessage) {

        // Only do the logging if the debug log is enabled
        if (debugEnabled) {
            // Now just log the message.
            Log.e(className, debugMessage);
        }

    }

    /**
     * Just logs an error message with its exception.
     *
     * @param className    (String) The tag under which the message is logged.
     * @param debugMessage (String) The message that should be logged.
     * @param e            (Throwable) The exception whose stack trace is logged.
     */
    public static void logError(String className, String debugMessage, Throwable e) {

        // Only do the logging if the debug log is enabled
        if (debugEnabled) {
            // Now just log the message.
            Log.e(className, debugMessage, e);
        }

    }

    /**
     * Just logs an info message.
     *
     * @param className    (String) The tag under which the message is logged.
     * @param debugMessage (String) The message that should be logged.
     */
    public static void logInfo(String className, String debugMessage) {

        // Only do the logging if the debug log is enabled
        if (debugEnabled) {
            // Now just log the message.
            Log.i(className, debugMessage);
        }

    }

    /**
     * Just logs a warning message.
     *
     * @param className    (String) The tag under which the message is logged.
     * @param debugMessage (String) The message that should be logged.
     */
    public static void logWarning(String className, String debugMessage, Throwable e) {

        // Only do the logging if the debug log is enabled
        if (debugEnabled) {
            // Now just log the message.
            Log.w(className, debugMessage, e);
        }

    }

}
