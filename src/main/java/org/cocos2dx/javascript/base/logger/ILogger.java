/*
 * Contract for leveled logging: v, d, i, w and e each come in a String-tag form and an Object form
 * whose tag the implementation derives, and e also accepts a Throwable. flush and stop control the
 * logger's lifecycle.
 */
package org.cocos2dx.javascript.base.logger;

public interface ILogger {

	void v(String tag, String message, Object... args);

	void d(String tag, String message, Object... args);

	void i(String tag, String message, Object... args);

	void w(String tag, String message, Object... args);

	void e(String tag, String message, Object... args);

	void e(String tag, Throwable throwable, String message, Object... args);

	void v(Object classOrName, String message, Object... args);

	void d(Object classOrName, String message, Object... args);

	void i(Object classOrName, String message, Object... args);

	void w(Object classOrName, String message, Object... args);

	void e(Object classOrName, String message, Object... args);

	/**
	 * The Throwable comes before the message in both e overloads that take one.
	 */
	void e(Object classOrName, Throwable throwable, String message, Object... args);

	/**
	 * 刷新缓冲区
	 */
	void flush();

	/**
	 * 停止
	 */
	void stop();

}
