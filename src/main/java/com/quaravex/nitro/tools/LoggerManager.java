package com.quaravex.nitro.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Logs through android.util.Log under one tag. Arguments are applied with String.format only when
 * some are given; a message without placeholders gets them appended instead, and a Throwable among
 * them is logged with its stack trace. Nothing here throws.
 */
public final class LoggerManager {

    private static final String TAG = "Nitro";

    /**
     * Until init runs everything is logged. After it, debug output is kept for debuggable builds
     * only.
     */
    private static boolean sDebugEnabled = true;

    private LoggerManager() {
    }

    public static void init(Context context) {
        sDebugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void debug(String format, Object... args) {
        if (sDebugEnabled) {
            log(Log.DEBUG, null, format, args);
        }
    }

    public static void info(String format, Object... args) {
        log(Log.INFO, null, format, args);
    }

    public static void warn(String format, Object... args) {
        log(Log.WARN, null, format, args);
    }

    public static void warn(Throwable throwable, String format, Object... args) {
        log(Log.WARN, throwable, format, args);
    }

    public static void error(String format, Object... args) {
        log(Log.ERROR, null, format, args);
    }

    public static void error(Throwable throwable, String format, Object... args) {
        log(Log.ERROR, throwable, format, args);
    }

    private static void log(int priority, Throwable throwable, String format, Object... args) {
        try {
            if (throwable == null && args != null) {
                for (Object arg : args) {
                    if (arg instanceof Throwable) {
                        throwable = (Throwable) arg;
                    }
                }
            }
            String message = format(format, args);
            if (throwable != null) {
                message = message + '\n' + Log.getStackTraceString(throwable);
            }
            Log.println(priority, TAG, message);
        } catch (RuntimeException ignored) {
            // Logging must never break the caller.
        }
    }

    private static String format(String format, Object... args) {
        if (format == null) {
            format = "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        if (format.indexOf('%') < 0) {
            StringBuilder message = new StringBuilder(format);
            for (Object arg : args) {
                message.append(' ').append(arg);
            }
            return message.toString();
        }
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            // A pattern that does not fit its arguments is logged as it is.
            return format;
        }
    }
}
