/*
 * Holds two process-wide settings that other code reads straight from static fields; they are
 * volatile, so a write on one thread is seen on others.
 */
package org.cocos2dx.javascript.base;

import android.content.Context;

/**
 * What the app hands the library at start-up, before it calls any of it.
 */
public class RuntimeContext {

    public static volatile Context sApplicationContext;

    public static volatile boolean sIsDebuggable;
}
