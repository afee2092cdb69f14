/*
 * Static helpers for the logger: message formatting that never throws, null-aware string checks, a
 * thread label for log lines, and creating a file together with its parent directories.
 */
package org.cocos2dx.javascript.base.logger;

import android.os.Looper;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.javascript.base.RuntimeContext;
import org.cocos2dx.javascript.base.logger.printer.AndroidPrinter;

public class Utils {

	/**
	 * The format string comes back untouched when there are no args, or when String.format throws
	 * (for example "%d" given a String); that failure is logged only in debuggable builds.
	 */
	public static String createMessage(String msgWithFormat, Object... args) {
		try {
			if (args == null || args.length == 0) return msgWithFormat;
			return String.format(msgWithFormat, args);
		} catch (Exception e) {
			if (RuntimeContext.sIsDebuggable)
				AndroidPrinter.log(LogLevel.LEVEL_ERROR_STR, "Utils format error:", e, msgWithFormat);
		}
		return msgWithFormat;
	}
	
	public static Boolean isEmpty(String str){
		return str == null || str.equals("");
	}

	public static boolean equal(String s1, String s2) {
		return equal(s1, s2, false);
	}

	/**
	 * Two nulls count as equal; one null against a string is unequal.
	 */
	public static boolean equal(String s1, String s2, boolean ignoreCase) {
		if (s1 != null && s2 != null) {
			return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
		} else
			return s1 == null && s2 == null;
	}
	
	private static Thread sMainThread = null;
	public static String getCurrentThreadName(){
		// The main thread is found once and cached; a thread with an empty name is labeled by its
		// numeric id.
		if(sMainThread == null){
			Looper looper = Looper.getMainLooper();
			if(looper != null){
				sMainThread = looper.getThread();
			}
		}
		Thread current = Thread.currentThread();
		return sMainThread == current ? "main" : 
			(current.getName() == null || current.getName().length() == 0) ? String.valueOf(current.getId()) : current.getName();
	}
	
	/**
	 * Returns false for a null or existing file, or when creation throws; otherwise parent
	 * directories are made first.
	 */
	public static boolean ensureFileExist(File file) {
		if (null != file && !file.exists()) {
			File parentFile = new File(file.getParent());
			parentFile.mkdirs();

			try {
				file.createNewFile();
				return true;
			} catch (IOException e) {
			}
		}
		return false;
	}
}
