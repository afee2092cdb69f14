/*
 * Tests GeneralLogger through its builder: the level filter, echoing to the Android log, the
 * printer listener, moving to a new folder and prefix, stopping, and a custom printer factory.
 * Writes happen off the test thread, so each check first flushes and then polls the folder's text.
 */
package org.cocos2dx.javascript.base.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.javascript.Poll;
import org.cocos2dx.javascript.base.logger.printer.LocalFilePrinter;
import org.cocos2dx.javascript.base.logger.printer.filestrategy.SectionFileStrategy;
import org.cocos2dx.javascript.base.logger.printer.transformation.DateFormater;
import org.cocos2dx.javascript.base.logger.printer.transformation.GeneralTransformation;
import org.cocos2dx.javascript.base.logger.printer.writer.SectionFileWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GeneralLoggerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ownLoggerEchoesToAndroidTellsItsFilesAndMovesWithItsPath() throws Exception {
        File dir = folder.newFolder("a");
        File other = folder.newFolder("b");
        List<String> files = new CopyOnWriteArrayList<>();
        // INFO level drops debug lines. The echo flag also sends each kept line to
        // android.util.Log, which ShadowLog records. The listener is given each log file path.
        GeneralLogger logger = GeneralLogger.Builder.obtain(dir.getPath(), "app")
                .setOutputLevel(LogLevel.LEVEL_INFO).setOpenAndroidLogFlag(true)
                .setPrinterListener(files::add).build();

        logger.d("Tag", "below the level");
        logger.i("Tag", "to android %d", 7);
        logger.flush();
        Poll.until(() -> Poll.logText(dir).contains("to android 7"));
        assertFalse(Poll.logText(dir).contains("below the level"));
        // If the filtered debug line had been echoed it would come first, and this type check
        // would fail.
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("Tag").get(0).type);
        assertEquals("to android 7", ShadowLog.getLogsForTag("Tag").get(0).msg);
        assertEquals(new File(logger.getCurrentLogFilePath()).getParentFile(), dir);
        assertTrue(files.contains(logger.getCurrentLogFilePath()));

        // After updatePath, new lines go to a file in the other folder whose name starts with the
        // new prefix and an underscore.
        logger.updatePath(other.getPath(), "moved");
        logger.w("Tag", "elsewhere");
        logger.flush();
        Poll.until(() -> Poll.logText(other).contains("elsewhere"));
        assertTrue(new File(logger.getCurrentLogFilePath()).getName().startsWith("moved_"));

        // An empty path or a null name makes obtain throw at once, before build is reached.
        assertThrows(RuntimeException.class, () -> GeneralLogger.Builder.obtain("", "app"));
        assertThrows(RuntimeException.class, () -> GeneralLogger.Builder.obtain(dir.getPath(), null));
    }

    @Test
    public void stopDropsLaterLines() throws Exception {
        List<Runnable> queued = new CopyOnWriteArrayList<>();
        // The executor only collects write jobs instead of running them, so the test can count how
        // many lines were handed on.
        GeneralLogger logger = GeneralLogger.Builder.obtain(folder.newFolder("c").getPath(), "app")
                .setExecutor(queued::add).build();
        logger.i("Tag", "before stop");
        logger.stop();
        logger.i("Tag", "after stop");
        // Only the line logged before stop was queued; after stop, log calls hand on no job.
        assertEquals(1, queued.size());
    }

    @Test
    public void factoryOverSectionFileWriterKeepsEveryLineAcrossTwoFlushes() throws Exception {
        File dir = folder.newFolder("section");
        // A custom formatter puts "at HH:mm" at the start of each line, so the pattern check can
        // find it.
        GeneralTransformation transformation = new GeneralTransformation(
                new DateFormater(new SimpleDateFormat("'at' HH:mm", Locale.US)));
        GeneralLogger logger = GeneralLogger.Builder.obtain(dir.getPath(), "sec")
                .setOutputLevel(LogLevel.LEVEL_INFO)
                .setPrinterFactory(LocalFilePrinter.createPrinterFactory(new SectionFileStrategy(),
                        new SectionFileWriter(), transformation)).build();

        logger.i("Tag", "one");
        logger.i("Tag", "two");
        // Two flushes with a line between them check that the second flush neither loses nor
        // repeats what the first wrote.
        logger.flush();
        logger.i("Tag", "three");
        logger.flush();

        Poll.until(() -> Poll.logText(dir).contains("three"));
        String text = Poll.logText(dir);
        // Each line is the formatted time, a thread name, the level letter with "/:", the tag and
        // the message. (?s) lets .* match across the line breaks in between.
        assertTrue(text, text.matches("(?s)at \\d\\d:\\d\\d \\S+ I/:Tag: one\n.*I/:Tag: two\n.*I/:Tag: three\n"));
    }
}
