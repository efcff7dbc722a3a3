/*
 * A static logging front end: each level method passes its namespace and message, with a number
 * from 0 (debug) to 5 (fatal), to NavigationNexus.log, but only once logger_is_ready is set.
 */
package com.cyvemex.navigation;

public class Logger {
    static int DEBUG = 0;
    static int TRACE = 1;
    static int INFO = 2;
    static int WARN = 3;
    static int ERROR = 4;
    static int FATAL = 5;

    /**
     * Starts false, so every message logged before something sets it to true is dropped, not
     * buffered.
     */
    static boolean logger_is_ready = false;

    private static void log(int level, String ns, String message) {
        if (logger_is_ready) {
            NavigationNexus.log(level, ns, message);
        }
    }

    public static void logDebug(String ns, String message) {
        log(DEBUG, ns, message);
    }

    public static void logTrace(String ns, String message) {
        log(TRACE, ns, message);
    }

    public static void logInfo(String ns, String message) {
        log(INFO, ns, message);
    }

    public static void logWarn(String ns, String message) {
        log(WARN, ns, message);
    }

    public static void logError(String ns, String message) {
        log(ERROR, ns, message);
    }

    public static void logFatal(String ns, String message) {
        log(FATAL, ns, message);
    }
}
