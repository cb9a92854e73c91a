/*
 * Maps each LogLevel to an Android log priority under the tag IDTK: debug to d, info to i, and
 * error, along with any other level, to e.
 */
package com.ideateca.core.util;

/**
 * Writes the service's messages to the Android log at the given level.
 */
public class Log {

    public enum LogLevel {
        IDTK_LOG_DEBUG,
        IDTK_LOG_INFO,
        IDTK_LOG_ERROR
    }

    /**
     * Tests read the messages back by this tag.
     */
    private static final String TAG = "IDTK";

    public static void log(LogLevel level, String message) {
        switch (level) {
            case IDTK_LOG_DEBUG:
                android.util.Log.d(TAG, message);
                break;
            case IDTK_LOG_INFO:
                android.util.Log.i(TAG, message);
                break;
            default:
                android.util.Log.e(TAG, message);
                break;
        }
    }
}
