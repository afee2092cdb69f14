/*
 * A process-wide singleton that tracks the log directory and current log file, notifies weakly
 * held listeners when the file changes, and prunes the directory. updateCurrentLogFile records the
 * path, calls listeners while holding the list lock, and schedules cleanup ten seconds later on
 * YYTaskExecutor. That cleanup deletes files not dated today or yesterday and then compresses
 * older timestamped .txt files. setLogDir must have been called before the delayed task runs,
 * because both steps read mLogDir.
 */
package org.cocos2dx.javascript.base.logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.javascript.base.CommonUtils;
import org.cocos2dx.javascript.base.logger.printer.writer.IPrinterListener;
import org.cocos2dx.javascript.base.taskexecutor.YYTaskExecutor;

public class LogManager {

    /**
     * Hour stamp: four digits followed by three two-digit groups, all joined by underscores. The
     * minute variant adds a fourth group. A name containing either stamp counts as timestamped.
     */
    private static Pattern PATTERN = Pattern.compile("[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}");
    private static Pattern PATTERN_WITH_MINUTE = Pattern.compile("[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}");
    private static final String PATTERN_STR = "[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}";
    private static final String PATTERN_WITH_MINUTE_STR = "[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}";

    private String mLogDir;
    private String mCurrentLogPath;
    /**
     * Formats the day only, so today's and yesterday's files are recognised by substring
     * regardless of their hour or minute part.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
    /**
     * Weak references let listeners be garbage-collected without unregistering; cleared entries
     * stay in the list and are skipped during notification.
     */
    public ArrayList<WeakReference<IPrinterListener>> mListeners = new ArrayList<>(2);
    private static volatile LogManager sInst;

    private LogManager() {

    }

    public String getLogDir() {
        return mLogDir;
    }

    public String getCurrentLogPath() {
        return mCurrentLogPath;
    }

    void setLogDir(String logDir) {
        mLogDir = logDir;
    }

    /**
     * Listeners run synchronously on the calling thread while the mListeners lock is held, before
     * the cleanup is scheduled.
     */
    void updateCurrentLogFile(final String path) {

        mCurrentLogPath = path;

        synchronized (mListeners) {
            for (WeakReference<IPrinterListener> item : mListeners) {
                IPrinterListener listener = item.get();
                if (listener != null) {
                    listener.onLogFileChanged(path);
                }
            }
        }

        // 在子线程中删除旧log,延迟10S
        YYTaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Runs ten seconds after the change. Deletion happens first, so compression only
                // ever sees today's and yesterday's files.
                deleteOldLog();
                checkAndCompressLog(path);
            }
        }, 10000);
    }

    /**
     * Double-checked locking. Because sInst is volatile, threads that skip the lock still see a
     * fully constructed instance.
     */
    public static LogManager instance() {
        if (sInst == null) {
            synchronized (LogManager.class) {
                if (sInst == null) {
                    sInst = new LogManager();
                }
            }
        }
        return sInst;
    }

    /**
     * Keeps any file whose name contains today's or yesterday's yyyy_MM_dd and deletes everything
     * else in the directory, whatever its name. Zeroing the hours has no effect on a day-only
     * format. For example, at 01:00 the cutoff is one day back, so files from today and the
     * previous day survive.
     */
    private void deleteOldLog() {
        long now = System.currentTimeMillis();
        long oneDayMillis = 86400000;
        // 今天零点的Date:
        final Date today = new Date(now);
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        // 昨天零点的Date:
        final Date yesterday = new Date(now - oneDayMillis);
        yesterday.setHours(0);
        yesterday.setMinutes(0);
        yesterday.setSeconds(0);
        final String strToday = DATE_FORMAT.format(today);
        final String strYesterday = DATE_FORMAT.format(yesterday);
        File dir = new File(mLogDir);
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        for (File file : files) {
            String name = file.getName();
            if (name.contains(strToday) || name.contains(strYesterday)) {
                continue;
            }
            file.delete();
        }
    }

    /**
     * The file list is taken now, and compression runs later as a separate YYTaskExecutor task.
     */
    public void checkAndCompressLog(final String currentLogFullPath) {
        String dir = mLogDir;
        if (Utils.isEmpty(dir)) {
            return;
        }
        File dirFile = new File(dir);
        if (!dirFile.exists())
            return;
        final File[] files = dirFile.listFiles();
        if (files == null) {
            return;
        }

        YYTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (File file : files) {
                    // The current minute is recomputed for each file, so a file stamped with the
                    // current minute is skipped even when it is not the current path.
                    String currentTime = CommonUtils.getSimpleDateFormat(MLog.LOG_DATE_WITH_MINUTE_FORMAT_STR).format(new Date());
                    if (file.getName().endsWith(".txt")
                            && !file.getName().contains(currentTime)) {
                        // Compresses, then deletes. If compression throws, the original is kept
                        // and the error is logged through MLog, which feeds back into the same
                        // logger.
                        if (containsPattern(file) && !Utils.equal(file.getAbsolutePath(), currentLogFullPath)) {
                            try {
                                LogZipCompress.getInstance().compress(file);
                                file.delete();
                            } catch (Exception e) {
                                MLog.error("LogManager", "printStackTrace", e);
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Uses find rather than matches, so a stamp anywhere in the name qualifies.
     */
    private boolean containsPattern(File file) {
        String name = file.getName();
        Matcher matcherMinute = PATTERN_WITH_MINUTE.matcher(name);
        if (matcherMinute.find()) {
            return true;
        }
        Matcher matcher = PATTERN.matcher(name);
        if (matcher.find()) {
            return true;
        }

        return false;
    }

    /**
     * Compares references with ==, so an equal but distinct listener object counts as a different
     * listener.
     */
    private boolean contain(IPrinterListener listener) {
        synchronized (mListeners) {
            for (WeakReference<IPrinterListener> item : mListeners) {
                if (item.get() == listener) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Registering the same instance again is ignored.
     */
    public void addLogListener(IPrinterListener listener) {
        if (contain(listener)) {
            return;
        }
        synchronized (mListeners) {
            mListeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Removes only the first matching entry. Breaking right after the removal stops the loop from
     * continuing over the list it just changed.
     */
    public void removeLogListener(IPrinterListener listener) {
        synchronized (mListeners) {
            for (WeakReference<IPrinterListener> item : mListeners) {
                if (item.get() == listener) {
                    mListeners.remove(item);
                    break;
                }
            }
        }
    }
}
