/*
 * Checks the GUID lifecycle. init makes a random UUID and saves it under the mykeyguid key in the
 * default preferences. Later getGuid calls and a fresh GuidImpl read the same value back. Once the
 * preferences are cleared, a new value is made and saved.
 */
package org.cocos2dx.javascript.guid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.cocos2dx.javascript.Poll;
import org.cocos2dx.javascript.base.RuntimeContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuidTest {

    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    @Test
    public void guidIsMadeSavedAndFoundAgainAfterARestart() {
        // The preferences come from this context, so it is set before init.
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        GuidFactory.getInstance().init();
        // Saving may finish after init returns, so the test waits until the key is filled.
        Poll.until(() -> !prefs.getString("mykeyguid", "").isEmpty());
        String saved = prefs.getString("mykeyguid", "");
        assertTrue(saved, saved.matches(UUID));
        assertEquals(saved, GuidFactory.getInstance().getGuid());
        assertEquals(saved, GuidFactory.getInstance().getGuid());

        // A new GuidImpl stands for a restart: it finds the stored value instead of making a new
        // one.
        GuidImpl restarted = new GuidImpl();
        restarted.init();
        assertEquals(saved, restarted.getGuid());

        prefs.edit().clear().commit();
        // Even without init, getGuid makes and stores a new value when none is saved.
        String made = new GuidImpl().getGuid();
        assertTrue(made.matches(UUID));
        assertNotEquals(saved, made);
        assertEquals(made, prefs.getString("mykeyguid", ""));
    }
}
