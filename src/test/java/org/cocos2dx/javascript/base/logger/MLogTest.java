/*
 * Exercises MLog's static front end after initialize on a fresh temp folder. Each level writes a
 * line with time, thread, level and tag, and errors and silent exceptions add the exception text.
 * updateLogLevel filters lines, the file name follows the options, and the debuggable flag bounds
 * the level. setUp and tearDown reset the static level and flag, since those carry over from one
 * test to the next.
 */
package org.cocos2dx.javascript.base.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Pattern;

import org.cocos2dx.javascript.Poll;
import org.cocos2dx.javascript.base.RuntimeContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MLogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Reset because logLevelRules sets it to true and the static value outlives each test.
        RuntimeContext.sIsDebuggable = false;
        dir = folder.newFolder("logs");
        MLog.initialize(dir.getPath(), null);
        MLog.updateLogLevel(LogLevel.LEVEL_VERBOSE);
    }

    @After
    public void tearDown() {
        RuntimeContext.sIsDebuggable = false;
        MLog.updateLogLevel(LogLevel.LEVEL_VERBOSE);
    }

    @Test
    public void linesLandInMinuteFilesWithTheirLevelAndStackTrace() {
        MLog.verbose("Tag", "v %d", 1);
        MLog.debug("Tag", "d");
        // Passing an object as the tag uses its simple class name, as the expected text "MLogTest"
        // shows.
        MLog.info(this, "i");
        MLog.warn("Tag", "w");
        // The exception sits between the format and its argument. The line reads "e x" and then
        // gives the exception text after " Exception occurs at ".
        MLog.error("Tag", "e %s", new IllegalStateException("boom"), "x");
        MLog.processSilentException(new IllegalArgumentException("silent"));
        // From here only WARN and above pass, so the next info line is dropped while the error is
        // kept.
        MLog.updateLogLevel(LogLevel.LEVEL_WARN);
        MLog.info("Tag", "filtered out");
        MLog.error("Tag", "last");
        MLog.flush();

        Poll.until(() -> Poll.logText(dir).contains("last"));
        String text = Poll.logText(dir);
        String[] names = dir.list();
        // The default file name is logs_ followed by year, month, day, hour and minute.
        assertTrue(names[0], names[0].matches("logs_\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}\\.txt"));
        // Time of day to the millisecond, then the thread name, the level letter, "/:" and the
        // tag.
        Pattern line = Pattern.compile("(?m)^\\d{2}:\\d{2}:\\d{2}\\.\\d{3} main V/:Tag: v 1$");
        assertTrue(text, line.matcher(text).find());
        assertTrue(text.contains(" main D/:Tag: d\n"));
        assertTrue(text.contains(" main I/:MLogTest: i\n"));
        assertTrue(text.contains(" main W/:Tag: w\n"));
        assertTrue(text.contains(" main E/:Tag: e x\n Exception occurs at java.lang.IllegalStateException: boom"));
        assertTrue(text.contains("java.lang.IllegalArgumentException: silent"));
        assertFalse(text.contains("filtered out"));
    }

    @Test
    public void flushWritesQueuedLinesWithoutAFurtherLogCall() {
        MLog.info("Tag", "hello %s", "one");
        MLog.warn("Tag", "second");
        MLog.flush();

        Poll.until(() -> Poll.logText(dir).contains("second"));
        assertTrue(Poll.logText(dir).contains("I/:Tag: hello one\n"));
    }

    @Test
    public void aFileNameWithoutADotIsWholeThePrefix() {
        MLog.LogOptions options = new MLog.LogOptions();
        options.logFileName = "plain";
        // A second initialize with options returns true. When logFileName has no dot, the whole
        // name becomes the file prefix.
        assertTrue(MLog.initialize(dir.getPath(), options));
        MLog.info("Tag", "no dot");
        MLog.flush();

        Poll.until(() -> Poll.logText(dir).contains("no dot"));
        assertTrue(dir.list()[0], dir.list()[0].startsWith("plain_"));
    }

    @Test
    public void logLevelRules() {
        MLog.updateLogLevel(LogLevel.LEVEL_INFO);
        assertEquals(LogLevel.LEVEL_INFO, MLog.getLogLevel());
        assertTrue(MLog.isLogLevelAboveDebug());
        assertTrue(MLog.isLogLevelAboveVerbose());

        // Zero is rejected, and the level stays at INFO.
        MLog.updateLogLevel(0);
        assertEquals(LogLevel.LEVEL_INFO, MLog.getLogLevel());

        MLog.updateLogLevel(LogLevel.LEVEL_DEBUG);
        // At DEBUG itself the check is false, because it asks for a level strictly above debug.
        assertFalse(MLog.isLogLevelAboveDebug());
        assertTrue(MLog.isLogLevelAboveVerbose());

        RuntimeContext.sIsDebuggable = true;
        // While debuggable, a requested ERROR is lowered to DEBUG.
        MLog.updateLogLevel(LogLevel.LEVEL_ERROR);
        assertEquals(LogLevel.LEVEL_DEBUG, MLog.getLogLevel());
        MLog.updateLogLevel(LogLevel.LEVEL_VERBOSE);
        assertFalse(MLog.isLogLevelAboveVerbose());
    }
}
