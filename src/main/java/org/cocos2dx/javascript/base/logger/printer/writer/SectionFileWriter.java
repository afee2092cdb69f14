/*
 * Batches log messages in memory and pushes each batch through the base class's write and flush
 * path; createWrite opens a plain appending FileWriter.
 */
package org.cocos2dx.javascript.base.logger.printer.writer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.cocos2dx.javascript.base.logger.LogLevel;
import org.cocos2dx.javascript.base.logger.printer.AndroidPrinter;

/**
 * Gathers messages in mMsgBuffer and passes them to the Writer, and flushes it, only on flush. In
 * buffered mode that happens past BUFFER_SIZE pending chars, or after WRITE_GAP milliseconds of
 * wall-clock time, checked on each write.
 */
public class SectionFileWriter extends AbstractFileWriter {

    private static final int BUFFER_SIZE = 4096;
    private static final int WRITE_GAP = 2000;


    /**
     * -1 means no baseline yet: the first small buffered write sets it instead of flushing.
     */
    private long mLastFlushTime = -1;
    private long mCurrentTime = 0;

    private StringBuilder mMsgBuffer = new StringBuilder(BUFFER_SIZE + 1024);

    public SectionFileWriter(Writer fileWriter) {
        super(fileWriter);
    }

    public SectionFileWriter() {
        this(null);
    }

    @Override
    public void writer(String msg, long msgTime) throws IOException {
        if (msg != null) {

            mMsgBuffer.append(msg);

            flushIfNeed();
        }

    }

    @Override
    public void writer(String msg) throws IOException {
        if (msg != null) {
            mMsgBuffer.append(msg);

            flushIfNeed();
        }

    }


    @Override
    public void update(Writer fileWriter) {
        super.update(fileWriter);
        try {
            // Pending messages stay in mMsgBuffer across the swap and go to the new Writer.
            flushIfNeed();
        } catch (IOException e) {

        }
    }

    @Override
    public Writer createWrite(File file) throws IOException {
        return new FileWriter(file, true);
    }

    private void flushIfNeed() throws IOException {
        if (!mUseBuffer) {
            flush();

        } else {
            // Example: 4000 pending chars plus a 200-char message gives 4200 > 4096, so it flushes
            // at once and resets the time baseline; exactly 4096 waits.
            if (mMsgBuffer.length() > BUFFER_SIZE) {
                mLastFlushTime = System.currentTimeMillis();
                flush();
            } else {
                mCurrentTime = System.currentTimeMillis();

                if (mLastFlushTime == -1) {
                    mLastFlushTime = mCurrentTime;
                }

                if (mCurrentTime - mLastFlushTime > WRITE_GAP) {
                    mLastFlushTime = mCurrentTime;

                    flush();
                }
            }

        }
    }


    @Override
    public void close() throws IOException {

        // An IllegalStateException from closing is logged and swallowed; an IOException still
        // propagates.
        try {
            super.close();
        } catch (IllegalStateException e) {
            AndroidPrinter.log(LogLevel.LEVEL_ERROR_STR, "SectionFileWriter", e, " close error");
        }

    }


    @Override
    public void flush() throws IOException {
        // The -1 time is ignored by the base write; the buffer is cleared only after write and
        // flush succeed, so if either throws it is kept and sent again next time.
        super.writer(mMsgBuffer.toString(), -1);
        super.flush();

        mMsgBuffer.setLength(0);
    }

}
