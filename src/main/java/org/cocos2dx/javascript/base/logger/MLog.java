/*
 * The static entry point used by the app. initialize builds one GeneralLogger writing under the
 * given directory and routes its file-change callback to LogManager; later calls only repoint the
 * existing logger's path. The level methods forward to that logger and do nothing until it exists.
 * updateLogLevel changes the threshold on both the options and the live logger.
 */
package org.cocos2dx.javascript.base.logger;

import org.cocos2dx.javascript.base.RuntimeContext;
import org.cocos2dx.javascript.base.logger.printer.writer.IPrinterListener;
import org.cocos2dx.javascript.base.taskexecutor.YYTaskExecutor;

public class MLog {
    /**
     * LogManager also uses this minute-precision pattern to skip files stamped with the current
     * minute.
     */
    public static final String LOG_DATE_WITH_MINUTE_FORMAT_STR = "yyyy_MM_dd_HH_mm";
    public static final int DEFAULT_BUFF_SIZE = 1024 * 32;
    public static final int MAX_FILE_SIZE = 5;

    public static final int DEFAULT_BAK_FILE_NUM_LIMIT = 5;

    private static volatile String sDir;
    private static volatile GeneralLogger sMainLogger;
    private static volatile LogOptions sOptions = new LogOptions();

    private static boolean isInitialized = false;

    public static class LogOptions {
        public static final int LEVEL_VERBOSE = LogLevel.LEVEL_VERBOSE;
        public static final int LEVEL_DEBUG = LogLevel.LEVEL_DEBUG;
        public static final int LEVEL_INFO = LogLevel.LEVEL_INFO;
        public static final int LEVEL_WARN = LogLevel.LEVEL_WARN;
        public static final int LEVEL_ERROR = LogLevel.LEVEL_ERROR;

        /**
         * The default VERBOSE keeps every level.
         */
        public int logLevel = LEVEL_VERBOSE;
        public String logFileName = "logs.txt";
        public String logIdentifier = "logs";
    }

    public static boolean initialize(String directory, LogOptions options) {
        sOptions = options == null ? new LogOptions() : options;
        // The identifier is the file name up to its first dot, becoming the file name prefix. For
        // example, "logs.txt" gives "logs" and "app.v2.txt" gives "app"; a name without a dot is
        // used whole.
        int dot = sOptions.logFileName.indexOf(".");
        sOptions.logIdentifier = dot < 0 ? sOptions.logFileName : sOptions.logFileName.substring(0, dot);
        sDir = directory;

        // 防止重复初始化多个logger
        if (sMainLogger == null) {
            // 初始化主logger
            sMainLogger = GeneralLogger.Builder.obtain(directory, sOptions.logIdentifier).setOpenAndroidLogFlag(RuntimeContext.sIsDebuggable)
                    .setOutputLevel(sOptions.logLevel).setPrinterListener(new IPrinterListener() {
                        // The callback hops onto YYTaskExecutor, so LogManager's synchronous
                        // listener calls do not run on whichever thread the printer reports from.
                        @Override
                        public void onLogFileChanged(String newFileAbsolutePath) {
                            final String path = newFileAbsolutePath;
                            YYTaskExecutor.execute(new Runnable() {
                                @Override
                                public void run() {

                                    LogManager.instance().updateCurrentLogFile(path);
                                }
                            });
                        }
                    }).build();
        } else {
            // Only the path changes here. The level in the new options is not applied to the
            // running logger; that needs updateLogLevel.
            sMainLogger.updatePath(sDir, sOptions.logIdentifier);
        }
        // LogManager needs the directory for its delayed deletion and compression.
        LogManager.instance().setLogDir(sDir);
        isInitialized = true;
        return true;
    }

    /**
     * Replaces the logger behind every static method. The previous logger is not stopped, and
     * LogManager's directory is not updated.
     */
    public static void setMainLogger(String dir, GeneralLogger mainLogger) {
        if (mainLogger == null) {
            return;
        }
        sMainLogger = mainLogger;
        sDir = dir;
    }

    public static void verbose(Object classOrName, String format, Object... args) {
        if (sMainLogger != null) {
            sMainLogger.v(classOrName, format, args);
        }
    }

    /**
     * The deprecated variants behave exactly like their plain counterparts.
     */
    @Deprecated
    public static void verboseWithoutLineNumber(Object classOrName, String format, Object... args) {
        if (sMainLogger != null) {
            sMainLogger.v(classOrName, format, args);
        }
    }

    public static void debug(Object classOrName, String format, Object... args) {
        if (sMainLogger != null) {
            sMainLogger.d(classOrName, format, args);
        }
    }

    @Deprecated
    public static void debugWithoutLineNumber(Object classOrName, String format, Object... args) {
        if (sMainLogger != null) {
            sMainLogger.d(classOrName, format, args);
        }
    }

    public static void info(Object classOrName, String format, Object... args) {
        if (sMainLogger != null) {
            sMainLogger.i(classOrName, format, args);
        }
    }

    @Deprecated
    public static void infoWithoutLineNumber(Object classOrName, String format, Object... args) {
        if (sMainLogger != null) {
            sMainLogger.i(classOrName, format, args);
        }
    }

    public static void warn(Object classOrName, String format, Object... args) {
        if (sMainLogger != null) {
            sMainLogger.w(classOrName, format, args);
        }
    }

    @Deprecated
    public static void warnWithoutLineNumber(Object classOrName, String format, Object... args) {
        if (sMainLogger != null) {
            sMainLogger.w(classOrName, format, args);
        }
    }

    public static void error(Object classOrName, String format, Object... args) {
        if (sMainLogger != null) {
            sMainLogger.e(classOrName, format, args);
        }
    }

    @Deprecated
    public static void errorWithoutLineNumber(Object classOrName, String format, Object... args) {
        if (sMainLogger != null) {
            sMainLogger.e(classOrName, format, args);
        }
    }

    /**
     * Here the format comes before the Throwable, while GeneralLogger.e takes the Throwable first;
     * the call reorders them.
     */
    public static void error(Object classOrName, String format, Throwable t, Object... args) {
        if (sMainLogger != null) {
            sMainLogger.e(classOrName, t, format, args);
        }
    }

    @Deprecated
    public static void errorWithoutLineNumber(Object classOrName, String format, Throwable t, Object... args) {
        if (sMainLogger != null) {
            sMainLogger.e(classOrName, t, format, args);
        }
    }

    public static void error(Object classOrName, Throwable t) {
        if (sMainLogger != null) {
            sMainLogger.e(classOrName, t, "");
        }
    }

    public static void flush() {
        if (sMainLogger != null) {
            sMainLogger.flush();
        }
    }

    /**
     * sMainLogger stays set after close, so initialize will not build a new logger. Later calls
     * still reach Android output when it is enabled, but nothing reaches the printer.
     */
    public static void close() {
        if (sMainLogger != null) {
            sMainLogger.stop();
        }
    }

    /**
     * Levels below VERBOSE are ignored, and debuggable builds also ignore anything above DEBUG.
     * For example, level 4 is ignored when debuggable but applied otherwise. There is no upper
     * bound, so 6 would silence every level.
     */
    public static void updateLogLevel(int level) {
        if (level < LogOptions.LEVEL_VERBOSE) {
            return;
        }
        if (RuntimeContext.sIsDebuggable && level > LogOptions.LEVEL_DEBUG) {
            return;
        }

        if (sOptions != null) {
            sOptions.logLevel = level;
        }

        if (sMainLogger != null) {
            sMainLogger.setOutputLevel(level);
        }
    }

    public static int getLogLevel() {
        return sOptions != null ? sOptions.logLevel : LogOptions.LEVEL_VERBOSE;
    }

    /**
     * "Above" means strictly greater, so a level of exactly DEBUG returns false.
     */
    public static boolean isLogLevelAboveDebug() {
        return sOptions != null && sOptions.logLevel > LogOptions.LEVEL_DEBUG;
    }

    public static boolean isLogLevelAboveVerbose() {
        return sOptions != null && sOptions.logLevel > LogOptions.LEVEL_VERBOSE;
    }

    public static void processSilentException(Throwable ex) {
        // Logged with a single-space tag and an empty message, through the error(Object,
        // Throwable) overload.
        MLog.error(" ", ex);
    }

    public static boolean isIsInitialized() {
        return isInitialized;
    }
}
