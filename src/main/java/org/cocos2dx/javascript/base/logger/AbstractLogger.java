/*
 * Filters log calls against a numeric threshold and funnels every level and overload into one
 * abstract sink. Each public method compares mOutputLevel with its LogLevel constant and maps the
 * level to its short prefix string. The Object overloads first derive a tag through tag(). The
 * private log then stamps the current time and thread name before calling the subclass's abstract
 * log.
 */
package org.cocos2dx.javascript.base.logger;

public abstract class AbstractLogger implements ILogger {

	/**
	 * A call is emitted when mOutputLevel <= its level. The default LEVEL_DEBUG - 1 is 1, the same
	 * as LEVEL_VERBOSE, so everything passes until setOutputLevel raises it. For example, a
	 * threshold of 4 drops v, d and i and keeps w and e.
	 */
	protected int mOutputLevel = LogLevel.LEVEL_DEBUG - 1;

	/**
	 * A String is used as the tag itself, any other object contributes its class's simple name,
	 * and null gives an empty tag. Passing `this` therefore tags the entry with the caller's
	 * class.
	 */
	private static String tag(Object object) {
		if (object == null) {
			return "";
		}
		return object instanceof String ? ((String) object) : object.getClass().getSimpleName();
	}

	@Override
	public void v(String tag, String message, Object... args) {
		if (mOutputLevel <= LogLevel.LEVEL_VERBOSE) {
			log(LogLevel.LEVEL_VERBOSE_STR, tag, null, message, args);
		}
	}

	@Override
	public void d(String tag, String message, Object... args) {
		if (mOutputLevel <= LogLevel.LEVEL_DEBUG) {
			log(LogLevel.LEVEL_DEBUG_STR, tag, null, message, args);
		}
	}

	@Override
	public void i(String tag, String message, Object... args) {
		if (mOutputLevel <= LogLevel.LEVEL_INFO) {
			log(LogLevel.LEVEL_INFO_STR, tag, null, message, args);
		}
	}

	@Override
	public void w(String tag, String message, Object... args) {
		if (mOutputLevel <= LogLevel.LEVEL_WARN) {
			log(LogLevel.LEVEL_WARN_STR, tag, null, message, args);
		}
	}

	@Override
	public void e(String tag, String message, Object... args) {
		if (mOutputLevel <= LogLevel.LEVEL_ERROR) {
			log(LogLevel.LEVEL_ERROR_STR, tag, null, message, args);
		}
	}

	@Override
	public void e(String tag, Throwable throwable, String message, Object... args) {
		if (mOutputLevel <= LogLevel.LEVEL_ERROR) {
			log(LogLevel.LEVEL_ERROR_STR, tag, throwable, message, args);
		}
	}

	@Override
	public void v(Object object, String message, Object... args) {
		if (mOutputLevel <= LogLevel.LEVEL_VERBOSE) {
			log(LogLevel.LEVEL_VERBOSE_STR, tag(object), null, message, args);
		}
	}

	@Override
	public void d(Object object, String message, Object... args) {
		if (mOutputLevel <= LogLevel.LEVEL_DEBUG) {
			log(LogLevel.LEVEL_DEBUG_STR, tag(object), null, message, args);
		}
	}

	@Override
	public void i(Object object, String message, Object... args) {
		if (mOutputLevel <= LogLevel.LEVEL_INFO) {
			log(LogLevel.LEVEL_INFO_STR, tag(object), null, message, args);
		}
	}

	@Override
	public void w(Object object, String message, Object... args) {
		if (mOutputLevel <= LogLevel.LEVEL_WARN) {
			log(LogLevel.LEVEL_WARN_STR, tag(object), null, message, args);
		}
	}

	@Override
	public void e(Object object, String message, Object... args) {
		if (mOutputLevel <= LogLevel.LEVEL_ERROR) {
			log(LogLevel.LEVEL_ERROR_STR, tag(object), null, message, args);
		}
	}

	@Override
	public void e(Object object, Throwable throwable, String message, Object... args) {
		if (mOutputLevel <= LogLevel.LEVEL_ERROR) {
			log(LogLevel.LEVEL_ERROR_STR, tag(object), throwable, message, args);
		}
	}

	/**
	 * Time and thread are captured here, on the caller's thread, so output that a subclass queues
	 * to another thread still records when and where the call was made.
	 */
	private void log(String level, String tag, Throwable throwable, String message, Object... args) {
		long time = System.currentTimeMillis();
		String threadName = Utils.getCurrentThreadName();
		log(level, time, threadName, tag, throwable, message, args);
	}

	public void setOutputLevel(int level) {
		mOutputLevel = level;
	}

	/**
	 * Receives an entry that has already passed the threshold check. throwable may be null, and
	 * args arrive unformatted alongside the format string.
	 */
	public abstract void log(String level, long time, String thread, String tag, Throwable throwable, String msgWithFormat,
			Object... args);
}
