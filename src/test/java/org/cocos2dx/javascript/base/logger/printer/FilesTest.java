/*
 * Plain JUnit checks, with no Android runtime, of the file-level pieces: minute-named section
 * files, the two writers' buffering rules, the zip round trip, and the message formatting
 * fallback.
 */
package org.cocos2dx.javascript.base.logger.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.cocos2dx.javascript.base.logger.LogZipCompress;
import org.cocos2dx.javascript.base.logger.Utils;
import org.cocos2dx.javascript.base.logger.printer.filestrategy.SectionFileStrategy;
import org.cocos2dx.javascript.base.logger.printer.writer.BufferedFileWriter;
import org.cocos2dx.javascript.base.logger.printer.writer.SectionFileWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void sectionFileIsNamedByMinuteAndReplacedOnceDeleted() throws Exception {
        File dir = folder.newFolder();
        SimpleDateFormat minute = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.US);
        // The minute can change between the two name snapshots around getFile, so either name is
        // accepted.
        String before = "p_" + minute.format(new Date()) + ".txt";
        SectionFileStrategy strategy = new SectionFileStrategy();
        strategy.updatePath(dir.getPath(), "p");
        File file = strategy.getFile();
        String after = "p_" + minute.format(new Date()) + ".txt";
        assertTrue(file.getName(), file.getName().equals(before) || file.getName().equals(after));
        assertEquals(dir, file.getParentFile());
        assertTrue(file.exists());
        // getFile returns the same File object while that file still exists.
        assertSame(file, strategy.getFile());

        assertTrue(file.delete());
        File replaced = file;
        // Retries up to 200 times, since the replacement need not appear on the first call after
        // the deletion.
        for (int i = 0; i < 200 && replaced == file; i++) {
            replaced = strategy.getFile();
        }
        assertNotSame(file, replaced);
        assertTrue(replaced.exists());
    }

    @Test
    public void bufferedFileWriterAppendsAndFlushesAfterTwoSecondsOfMessageTime() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "kept\n".getBytes());
        // The inner writer from createWrite appends, as the kept first line shows, and the wrapper
        // buffers on top of it.
        BufferedFileWriter writer = new BufferedFileWriter(new BufferedFileWriter().createWrite(file));

        // The second argument is the message time in ms. The span from 10000 to 12000 is exactly
        // 2000 ms, which doesn't yet flush.
        writer.writer("a\n", 10000);
        writer.writer("b\n", 12000);
        assertEquals("kept\n", read(file));
        // 12001 is more than 2000 ms past 10000, so all three buffered lines are written together.
        writer.writer("c\n", 12001);
        assertEquals("kept\na\nb\nc\n", read(file));

        writer.setBuffered(false);
        // Unbuffered, each line reaches the file straight away, whatever its time.
        writer.writer("d\n", 12002);
        assertEquals("kept\na\nb\nc\nd\n", read(file));
    }

    @Test
    public void sectionFileWriterHandsOnPast4096CharsOrWhenUnbuffered() throws Exception {
        StringWriter out = new StringWriter();
        SectionFileWriter writer = new SectionFileWriter(out);
        String chunk = "x".repeat(4096);
        // Exactly 4096 chars are still held back.
        writer.writer(chunk, 0);
        assertEquals("", out.toString());
        // One more char goes past 4096, so the whole buffer goes out together with the new text.
        writer.writer("y", 0);
        assertEquals(chunk + "y", out.toString());

        writer.setBuffered(false);
        writer.writer("z", 0);
        assertEquals(chunk + "yz", out.toString());

        File file = folder.newFile();
        SectionFileWriter toFile = new SectionFileWriter();
        // createWrite opens the file and update attaches it as the writer's target.
        toFile.update(toFile.createWrite(file));
        toFile.setBuffered(false);
        toFile.writer("on disk\n", 0);
        assertEquals("on disk\n", read(file));
    }

    @Test
    public void zipCompressAndDecompressGiveTheFileBack() throws Exception {
        File file = folder.newFile("logs_2020_01_01_10_10.txt");
        Files.write(file.toPath(), "line one\nline two\n".getBytes());
        LogZipCompress.getInstance().compress(file);
        File zip = new File(file.getPath() + ".zip");
        assertTrue(zip.exists());

        assertTrue(file.delete());
        LogZipCompress.getInstance().decompress(zip);
        // Decompress writes beside the zip under the entry name, which is the original file name.
        assertEquals("line one\nline two\n", read(file));
    }

    @Test
    public void badFormatGivesThePatternBack() {
        // A format mismatch (%d given a string) or a missing argument returns the pattern
        // unchanged instead of throwing.
        assertEquals("%d", Utils.createMessage("%d", "x"));
        assertEquals("%d", Utils.createMessage("%d"));
        assertEquals("a 1", Utils.createMessage("a %d", 1));
    }
}
