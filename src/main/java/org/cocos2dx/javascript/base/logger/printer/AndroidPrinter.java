/*
 * Writes one log line straight to logcat, picking the android.util.Log method from the level
 * string and formatting the message through Utils.createMessage with the throwable attached.
 */
package org.cocos2dx.javascript.base.logger.printer;

import android.util.Log;

import org.cocos2dx.javascript.base.logger.LogLevel;
import org.cocos2dx.javascript.base.logger.Utils;

public class AndroidPrinter{

	/**
	 * Only the LogLevel level strings print. Any other level value is
	 * dropped without output.
	 */
	public static void log(String level, String tag, Throwable tr, String msgWithFormat, Object... args) {
		// Levels are matched by reference, so callers pass the LogLevel constants themselves
		// rather than equal strings.
		if(level == LogLevel.LEVEL_DEBUG_STR){
			Log.d(tag, Utils.createMessage(msgWithFormat, args), tr);
		}else if(level == LogLevel.LEVEL_VERBOSE_STR){
			Log.v(tag, Utils.createMessage(msgWithFormat, args), tr);
		}else if(level == LogLevel.LEVEL_INFO_STR){
			Log.i(tag, Utils.createMessage(msgWithFormat, args), tr);
		}else if(level == LogLevel.LEVEL_WARN_STR){
			Log.w(tag, Utils.createMessage(msgWithFormat, args), tr);
		}else if(level == LogLevel.LEVEL_ERROR_STR){
			Log.e(tag, Utils.createMessage(msgWithFormat, args), tr);
		}
	}
 
}
