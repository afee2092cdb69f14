/*
 * Waits for conditions that are met on other threads, and reads log text back. until keeps idling
 * the Robolectric main looper, because work the library posts there only runs when the test drives
 * that looper. logText joins all the .txt files so a test can search every line in one string.
 */
package org.cocos2dx.javascript;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Waits, with a bound, for work on other threads; runs what is due on the main looper meanwhile. */
public final class Poll {

    public static void until(BooleanSupplier condition) {
        // A 20-second limit turns a hang into a clear test failure.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs only the main-looper tasks already due; delayed ones still need idleFor from
            // the caller, as LogManagerTest does.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 20 s");
            }
            // Gives other threads a turn. There's no sleep, so the loop spins until the condition
            // holds or time runs out.
            Thread.yield();
        }
    }

    /** The text of every .txt file in dir, in name order. */
    public static String logText(File dir) {
        StringBuilder text = new StringBuilder();
        // listFiles returns null when dir is missing or can't be read, hence the check below.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".txt"));
        if (files != null) {
            // Files sort by path, so minute-stamped names with the same prefix come out oldest
            // first.
            Arrays.sort(files);
            for (File file : files) {
                try {
                    text.append(new String(Files.readAllBytes(file.toPath())));
                } catch (Exception e) {
                    // the file went away meanwhile
                }
            }
        }
        return text.toString();
    }
}
