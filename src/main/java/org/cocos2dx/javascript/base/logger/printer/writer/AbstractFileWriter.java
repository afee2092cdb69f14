/*
 * Base for file log writers that wrap a replaceable Writer: messages are written and flushed
 * straight to it, and update swaps in a new Writer after closing the old one. Subclasses supply
 * createWrite to open a file and read mUseBuffer to decide when to flush.
 */
package org.cocos2dx.javascript.base.logger.printer.writer;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import org.cocos2dx.javascript.base.logger.LogLevel;
import org.cocos2dx.javascript.base.logger.printer.AndroidPrinter;

public abstract class AbstractFileWriter {

    protected Writer mFileWriter;
    /**
     * Volatile so a setBuffered call from another thread is seen by the writing thread.
     */
    protected volatile boolean mUseBuffer = true;

    public AbstractFileWriter(Writer fileWriter) {
        mFileWriter = fileWriter;
    }

    public AbstractFileWriter() {
        this(null);
    }

    /**
     * Does nothing for a null message or while no Writer is set; msgTime is unused here, and a
     * failed write is retried once, with a second failure propagating.
     */
    public void writer(String msg, long msgTime) throws IOException {

        if (msg != null) {

            if (mFileWriter != null) {
                try {
                    mFileWriter.write(msg);
                } catch (IOException e) {
                    mFileWriter.write(msg);
                }
            }
        }

    }

    public void writer(String msg) throws IOException {

        if (msg != null) {

            if (mFileWriter != null) {
                try {
                    mFileWriter.write(msg);

                } catch (IOException e) {
                    mFileWriter.write(msg);
                }
            }
        }

    }

    public void flush() throws IOException {


        if (mFileWriter != null) {
            try {
                mFileWriter.flush();
            } catch (IOException e) {
                mFileWriter.flush();
            }
        }
    }

    /**
     * The base ignores force.
     */
    public void flush(boolean force) throws IOException {
        flush();
    }

    public void close() throws IOException {


        if (mFileWriter != null) {
            try{
                mFileWriter.flush();
                mFileWriter.close();
            } catch (IOException e) {
                mFileWriter.close();
            }
        }

    }

    /**
     * A null argument keeps the current Writer; a failure closing the old one is logged rather
     * than thrown.
     */
    public void update(Writer fileWriter) {

        if (fileWriter != null) {
            if (mFileWriter != null) {
                try {
                    close();
                } catch (IOException e) {
                    AndroidPrinter.log(LogLevel.LEVEL_ERROR_STR, "AbstractFileWriter", e, " close error");
                }
            }
            mFileWriter = fileWriter;
        }

    }

    public void setBuffered(boolean buffer) {
        mUseBuffer = buffer;
    }


    public abstract Writer createWrite(File file) throws IOException;

}
