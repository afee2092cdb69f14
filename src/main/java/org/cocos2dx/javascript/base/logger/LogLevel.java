/*
 * Numeric severities ordered from 1 to 5 that are compared against a logger threshold, together
 * with the short prefix written for each.
 */
package org.cocos2dx.javascript.base.logger;

public class LogLevel {

	/**
	 * Higher means more severe; a threshold of N keeps level N and everything above it.
	 */
	public final static int LEVEL_VERBOSE = 1;
	public final static int LEVEL_DEBUG = 2;
	public final static int LEVEL_INFO = 3;
	public final static int LEVEL_WARN = 4;
	public final static int LEVEL_ERROR = 5;

	public static final String LEVEL_VERBOSE_STR = "V/:";
	public static final String LEVEL_DEBUG_STR = "D/:";
	public static final String LEVEL_INFO_STR = "I/:";
	public static final String LEVEL_WARN_STR = "W/:";
	public static final String LEVEL_ERROR_STR = "E/:";

}
