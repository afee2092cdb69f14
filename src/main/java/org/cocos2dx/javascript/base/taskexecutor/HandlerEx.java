/*
 * Runs messages on the given Looper like a plain Handler; the name only changes what toString
 * returns.
 */
package org.cocos2dx.javascript.base.taskexecutor;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the given Looper, labelled with a name.
 */
public class HandlerEx extends Handler {

	private final String mName;

	public HandlerEx(String name, Looper looper) {
		super(looper);
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}
