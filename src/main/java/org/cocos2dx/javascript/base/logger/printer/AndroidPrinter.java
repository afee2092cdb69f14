package org.cocos2dx.javascript.base.logger.printer;

import android.util.Log;

import org.cocos2dx.javascript.base.logger.Utils;

public class AndroidPrinter{

	/**
	 * Only the level literals "D/:", "V/:", "I/:", "W/:" and "E/:" print. Any other level value is
	 * dropped without output.
	 */
	public static void log(String level, String tag, Throwable tr, String msgWithFormat, Object... args) {
		if(level == "D/:"){
			Log.d(tag, Utils.createMessage(msgWithFormat, args), tr);
		}else if(level == "V/:"){
			Log.v(tag, Utils.createMessage(msgWithFormat, args), tr);
		}else if(level == "I/:"){
			Log.i(tag, Utils.createMessage(msgWithFormat, args), tr);
		}else if(level == "W/:"){
			Log.w(tag, Utils.createMessage(msgWithFormat, args), tr);
		}else if(level == "E/:"){
			Log.e(tag, Utils.createMessage(msgWithFormat, args), tr);
		}
	}
 
}
