/*
 * Writes each message straight into the wrapped Writer, then decides whether to flush. Unbuffered
 * mode flushes after every message; buffered mode flushes when the message time is more than
 * WRITE_GAP milliseconds past the last flush, or earlier than it. createWrite wraps an appending
 * MyFileWriter in MyBufferedWriter, so a flush empties the char buffer and syncs the file.
 */
package org.cocos2dx.javascript.base.logger.printer.writer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.cocos2dx.javascript.base.logger.LogLevel;
import org.cocos2dx.javascript.base.logger.printer.AndroidPrinter;

public class BufferedFileWriter extends AbstractFileWriter {

    private static final int BUFFER_SIZE = 4096;
    private static final int WRITE_GAP = 2000;

    /**
     * -1 means no baseline yet: the first buffered write sets it and does not flush.
     */
    private long mLastWriteMsgTime = -1;
    private long mCurrentTime = 0;
    /**
     * Set by setBuffered(false) and cleared once the next unbuffered write performs the forced
     * flush.
     */
    private volatile boolean mNextForceFlush = false;

    public BufferedFileWriter(Writer fileWriter) {
        super(fileWriter);
    }

    public BufferedFileWriter() {
        this(null);
    }

    @Override
    public void writer(String msg, long msgTime) throws IOException {
        if (msg != null) {

            super.writer(msg, msgTime);

            flushIfNeed(msgTime);
        }

    }

    @Override
    public void writer(String msg) throws IOException {
        if (msg != null) {
            super.writer(msg);

            flushIfNeed(System.currentTimeMillis());


        }

    }



    @Override
    public void update(Writer fileWriter) {
        super.update(fileWriter);
        try {
            // Lets the new Writer be flushed at once if the gap has passed; an IOException here is
            // dropped.
            flushIfNeed(System.currentTimeMillis());
        } catch (IOException e) {

        }
    }

    @Override
    public Writer createWrite(File file) throws IOException {
        // Opens the file in append mode; if wrapping fails, the stream is closed and the failure
        // reported as IOException so no handle stays open.
        MyFileWriter fileWriter = new MyFileWriter(new FileOutputStream(file, true));
        try {
            return new MyBufferedWriter(fileWriter, BUFFER_SIZE, null);
        } catch (Exception e) {
            fileWriter.close();
            throw new IOException("createWrite error");
        }
    }

    private void flushIfNeed(long time) throws IOException {
        if (!mUseBuffer) {
            flush();
            // flush() runs first because flushForce on MyBufferedWriter reaches only MyFileWriter
            // and would skip chars still in the char buffer.
            if (mNextForceFlush) {
                flush(true);
                mNextForceFlush = false;
            }
        } else {
            // A negative message time falls back to the wall clock.
            mCurrentTime = time < 0 ? System.currentTimeMillis() : time;
            if (mLastWriteMsgTime == -1) {
                mLastWriteMsgTime = mCurrentTime;
            }

            // Example: baseline 1000 and time 3001 give 2001 > 2000, so it flushes and moves the
            // baseline to 3001; time 3000 gives exactly 2000 and waits. A negative gap also
            // flushes and resets the baseline.
            if (mCurrentTime - mLastWriteMsgTime > WRITE_GAP || mCurrentTime - mLastWriteMsgTime < 0) {
                mLastWriteMsgTime = mCurrentTime;

                flush();
            }
        }
    }

    @Override
    public void setBuffered(boolean buffer) {
        super.setBuffered(buffer);
        if (!buffer) {
            mNextForceFlush = true;
        }
    }

    @Override
    public void flush() throws IOException {
        super.flush();
    }

    @Override
    public void flush(boolean force) throws IOException {
        if(force){
            if(mFileWriter instanceof MyBufferedWriter) {
                ((MyBufferedWriter) mFileWriter).flushForce();
            }
        } else{
            flush();
        }
    }

    /**
     * OutputStreamWriter that keeps its FileOutputStream so each flush can sync the file
     * descriptor.
     */
    public class MyFileWriter extends OutputStreamWriter {
        private FileOutputStream mMyOut;

        public MyFileWriter(FileOutputStream out) throws IOException {
            super(out);
            mMyOut = out;
        }

        public void flush() throws IOException {
            super.flush();
            if (mMyOut != null) {
                // sync blocks until the OS has written the bytes to the storage device.
                FileDescriptor fd = mMyOut.getFD();
                if (fd != null) {
                    fd.sync();
                }
            }
        }

        public void flushForce() throws IOException{
            super.flush();
            if (mMyOut != null) {
                FileDescriptor fd = mMyOut.getFD();
                if (fd != null) {
                    fd.sync();
                }
            }
        }

        /**
         * An IllegalStateException from closing is logged and swallowed; an IOException still
         * propagates.
         */
        @Override
        public void close() throws IOException {
            try {
                super.close();
            } catch (IllegalStateException e) {
                AndroidPrinter.log(LogLevel.LEVEL_ERROR_STR, "MyFileWriter", e, " close error");
            }
        }

    }


    /**
     * A buffered Writer that keeps its MyFileWriter, so flushForce can reach the sync. It takes no
     * lock, so callers must serialize access.
     */
    private static class MyBufferedWriter extends Writer {

        private static int defaultCharBufferSize = 4096;


        private MyFileWriter out;

        /**
         * cb holds pending chars, nChars is its capacity and nextChar the next free slot, so 0 <=
         * nextChar <= nChars.
         */
        private char cb[];
        private int nChars, nextChar;

        public MyBufferedWriter(MyFileWriter out) {
            this(out, defaultCharBufferSize, null);
        }

        public MyBufferedWriter(MyFileWriter out, int sz, IFlushCallBack flushCallBack) {
            if (sz <= 0) {
                throw new IllegalArgumentException("Buffer size <= 0");
            }
            this.out = out;
            cb = new char[sz];
            nChars = sz;
            nextChar = 0;
        }

        public void flushForce() throws IOException {
            out.flushForce();
        }


        void flushBuffer() throws IOException {
            if (nextChar != 0) {
                out.write(cb, 0, nextChar);
                nextChar = 0;
            }
        }


        public void write(int c) throws IOException {

            // Empties a full buffer first so the char always has a slot.
            if (nextChar >= nChars) {
                flushBuffer();
            }
            cb[nextChar++] = (char) c;
        }

        private int min(int a, int b) {
            if (a >= b)
                return b;
            return a;
        }

        public void write(char cbuf[], int off, int len) throws IOException {
            if ((off < 0) || (off > cbuf.length) || (len < 0)
                    || ((off + len) > cbuf.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return;
            }

            // A chunk at least as large as the buffer skips it, after pending chars are written so
            // order is kept.
            if (len >= nChars) {
                flushBuffer();
                out.write(cbuf, off, len);
                return;
            }

            // Example: capacity 4096, nextChar 4000, len 200: copy 96, flush, then copy 104,
            // leaving nextChar 104.
            int b = off, t = off + len;
            while (b < t) {
                int d = min(nChars - nextChar, t - b);
                System.arraycopy(cbuf, b, cb, nextChar, d);
                b += d;
                nextChar += d;
                if (nextChar >= nChars) {
                    flushBuffer();
                }
            }
        }

        public void write(String s, int off, int len) throws IOException {

            int b = off, t = off + len;
            while (b < t) {
                int d = min(nChars - nextChar, t - b);
                s.getChars(b, b + d, cb, nextChar);
                b += d;
                nextChar += d;
                if (nextChar >= nChars) {
                    flushBuffer();
                }
            }
        }

        public void newLine() throws IOException {
            write('\n');
        }

        /**
         * Writes pending chars, then flushes out, which also syncs the file.
         */
        public void flush() throws IOException {
            flushBuffer();
            out.flush();
        }

        /**
         * Returns at once if already closed; finally closes out even when writing pending chars
         * throws.
         */
        public void close() throws IOException {
            if (out == null) {
                return;
            }
            try {
                flushBuffer();
            } finally {
                out.close();
                out = null;
                cb = null;
            }
        }


        interface IFlushCallBack {
            void onFlushed();
        }

    }
}
