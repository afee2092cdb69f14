/*
 * Gives the app's default preferences store, built from the application context set at start-up.
 */
package org.cocos2dx.javascript.base;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesUtils {

    /**
     * The app's default SharedPreferences, from RuntimeContext.sApplicationContext.
     */
    public static SharedPreferences getDefaultPrf() {
        // RuntimeContext.sApplicationContext must be assigned before the first call, as the
        // Example and GuidTest setups do.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeContext.sApplicationContext);
    }
}
