/*
 * Checks what happens after logging starts in a folder that already holds log files. The listener
 * is told once about the new file. About ten seconds later, an old minute-stamped file is deleted
 * and yesterday's file is zipped and removed, while a file not named by minute stays.
 */
package org.cocos2dx.javascript.base.logger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.javascript.Poll;
import org.cocos2dx.javascript.base.logger.printer.writer.IPrinterListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tenSecondsAfterANewFileOldLogsGoAndYesterdaysAreZipped() throws Exception {
        File dir = folder.newFolder("logs");
        String yesterday = new SimpleDateFormat("yyyy_MM_dd", Locale.US)
                .format(new Date(System.currentTimeMillis() - 86400000L));
        // Much older than yesterday, so cleanup deletes it instead of zipping it.
        File old = new File(dir, "logs_2020_01_01_10_10.txt");
        File fromYesterday = new File(dir, "logs_" + yesterday + "_10_10.txt");
        // Has the day but no hour and minute, so cleanup leaves it alone.
        File notMinuteStamped = new File(dir, "notes_" + yesterday + ".txt");
        assertTrue(old.createNewFile() && fromYesterday.createNewFile() && notMinuteStamped.createNewFile());
        List<String> told = new CopyOnWriteArrayList<>();
        IPrinterListener listener = told::add;
        LogManager.instance().addLogListener(listener);
        // Added twice; the size check of 1 below shows the duplicate registration is ignored.
        LogManager.instance().addLogListener(listener);

        MLog.initialize(dir.getPath(), null);
        MLog.info("Tag", "a line");
        Poll.until(() -> !told.isEmpty());
        assertEquals(dir.getPath(), LogManager.instance().getLogDir());
        assertEquals(told.get(0), LogManager.instance().getCurrentLogPath());
        assertEquals(dir, new File(told.get(0)).getParentFile());
        assertEquals(1, told.size());
        // Cleanup hasn't run yet, because it waits on the main looper and that looper hasn't been
        // advanced.
        assertTrue(old.exists());

        Poll.until(() -> {
            // Moves main-looper time on one second per poll until the delayed cleanup comes due
            // and its file work finishes.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !old.exists() && !fromYesterday.exists() && new File(fromYesterday.getPath() + ".zip").exists();
        });
        assertTrue(notMinuteStamped.exists());
        // The current log file survives the cleanup.
        assertTrue(new File(told.get(0)).exists());
        LogManager.instance().removeLogListener(listener);
    }
}
