/*
 * Delivers filtered entries to an IPrinter off the calling thread. log packs each entry into a
 * pooled LoggerRunnable and hands it to an IQueueExecutor, by default a single LogQueueExecutor
 * thread that drains a blocking queue in order. Each task writes through the printer and then
 * returns itself to the pool. flush and stop act only on that default executor: flush queues a
 * printer flush behind pending entries, and stop clears the queue and interrupts the thread.
 * Instances come only from Builder, which supplies a LocalFilePrinter when no factory provides
 * one.
 */
package org.cocos2dx.javascript.base.logger;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.cocos2dx.javascript.base.RuntimeContext;
import org.cocos2dx.javascript.base.logger.printer.AndroidPrinter;
import org.cocos2dx.javascript.base.logger.printer.IPrinter;
import org.cocos2dx.javascript.base.logger.printer.IPrinterFactory;
import org.cocos2dx.javascript.base.logger.printer.LocalFilePrinter;
import org.cocos2dx.javascript.base.logger.printer.writer.IPrinterListener;

/**
 * 日志打印和写入
 */
public class GeneralLogger extends AbstractLogger {
	private static final String TAG = "GeneralLogger";
	private IPrinter mPrinter;
	private IQueueExecutor mExecutor;
	private boolean mStopped;
	private boolean mOpenAndroidLog;

	/**
	 * A null executor starts a fresh worker thread here, so every logger built without setExecutor
	 * owns its own thread.
	 */
	private GeneralLogger(IPrinter printer, IQueueExecutor executor) {
		mExecutor = executor;
		if (mExecutor == null) {
			initExecutor();
		}
		mPrinter = printer;
	}

	public void updatePath(String dir, String fileNamePrefix) {
		mPrinter.updatePath(dir, fileNamePrefix);
	}

	public void setPrinterListener(IPrinterListener printerListener) {
		mPrinter.setListener(printerListener);
	}

	public String getCurrentLogFilePath() {
		return mPrinter.getCurrentLogFilePath();
	}

	/**
	 * Only the default executor is flushable; with a custom executor this does nothing. Priority
	 * is raised to maximum before queuing so the backlog drains faster. The flush task itself
	 * resets it to normal, because it runs on that same worker thread.
	 */
	public void flush() {
		if (mExecutor instanceof LogQueueExecutor) {

			if (mExecutor instanceof Thread) {

				((Thread) mExecutor).setPriority(Thread.MAX_PRIORITY);

			}

			((LogQueueExecutor) mExecutor).flush(new Runnable() {
				@Override
				public void run() {

					// These marker entries go straight to the abstract log on the worker thread,
					// which queues them behind the flush. The strict < means they appear only when
					// the threshold is VERBOSE or DEBUG.
					if (mOutputLevel < LogLevel.LEVEL_INFO) {
						log(LogLevel.LEVEL_INFO_STR, System.currentTimeMillis(), "", TAG, null, "flush!");
					}

					mPrinter.flush(true);
					if (mOutputLevel < LogLevel.LEVEL_INFO)
						log(LogLevel.LEVEL_INFO_STR, System.currentTimeMillis(), "", TAG, null, "flush end!");

					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				}
			});
		}
	}

	/**
	 * Once mExecutor is null, log() no longer queues anything, and entries still waiting are
	 * discarded by the queue clear rather than written. Android output controlled by
	 * mOpenAndroidLog keeps working.
	 */
	public void stop() {
		if (mExecutor instanceof LogQueueExecutor) {
			((LogQueueExecutor) mExecutor).doStop();
		}
		mExecutor = null;
		mStopped = true;
	}

	public void setOutputLevel(int level) {
		super.setOutputLevel(level);
	}

	public void setOpenAndroidLogFlag(boolean openAndroidLog) {
		mOpenAndroidLog = openAndroidLog;
	}

	private void initExecutor() {
		LogQueueExecutor executor = new LogQueueExecutor();
		mExecutor = executor;
		executor.start();
	}

	@Override
	public void log(String level, long time, String thread, String tag, Throwable throwable, String msgWithFormat, Object... args) {
		// Android output happens synchronously on the caller's thread, independent of the queued
		// printer path.
		if (mOpenAndroidLog) {
			AndroidPrinter.log(level, tag, throwable, msgWithFormat, args);
		}

		if (mExecutor != null && mPrinter != null) {
			// Every field is overwritten, so a reused pooled instance carries nothing from its
			// previous entry. args keeps the caller's array reference and is read later on the
			// worker thread.
			LoggerRunnable runnable = LoggerRunnable.obtain();
			runnable.throwable = throwable;
			runnable.level = level;
			runnable.time = time;
			runnable.thread = thread;
			runnable.tag = tag;
			runnable.msgWithFormat = msgWithFormat;
			runnable.args = args;
			runnable.printer = mPrinter;
			mExecutor.execute(runnable);
		}
	}

	/**
	 * A single consumer thread over a LinkedBlockingQueue, so tasks run one at a time in the order
	 * they were enqueued.
	 */
	private static class LogQueueExecutor extends Thread implements IQueueExecutor {

		/**
		 * After more than five unexpected Throwables (that is, on the sixth), run() exits and
		 * execute() starts refusing tasks.
		 */
		private static final int MAX_UNKNOWN_EXCEPTION = 5;

		private final BlockingQueue<Runnable> mQueue;
		private Runnable mRunnableToRun;
		private int mCatchNum = 0;

		LogQueueExecutor() {

			mQueue = new LinkedBlockingQueue<Runnable>();

		}

		@Override
		public void start() {
			super.start();
		}

		/**
		 * Clearing before interrupting drops pending tasks. The interrupt wakes a blocked take()
		 * so that run() returns.
		 */
		public void doStop() {
			try {
				mQueue.clear();
				interrupt();
			} catch (Exception e) {
				Log.e(TAG, "doStop() error", e);
			}
		}

		// 到log文件写完了再回调报告写入状态: queued behind the entries already logged
		public void flush(Runnable flushRunnable) {
			execute(flushRunnable);
		}

		@Override
		public void execute(Runnable runnable) {

			// Once the worker has given up, new tasks are rejected instead of piling up in a queue
			// nobody drains.
			if (mCatchNum > MAX_UNKNOWN_EXCEPTION) {
				Log.e(TAG, "GeneralLogger is stop working !");
				return;
			}
			try {
				mQueue.put(runnable);
			} catch (InterruptedException ex) {
				if (RuntimeContext.sIsDebuggable)
					Log.e(TAG, "put log runnable error", ex);
			}
		}

		@Override
		public void run() {
			setName("GeneralLog Thread");
			while (true) {
				try {
					mRunnableToRun = mQueue.take();
					if (null != mRunnableToRun) {
						mRunnableToRun.run();
					}
				} catch (InterruptedException ie) {
					// only doStop interrupts: the thread ends
					Log.e(TAG, "run error 1", ie);
					return;
				} catch (NullPointerException nullException) {
					Log.e(TAG, "run error 2", nullException);
				} catch (Throwable throwable) {
					// Every other failure counts toward the limit; when the count passes
					// MAX_UNKNOWN_EXCEPTION the thread ends.
					mCatchNum++;
					if (mCatchNum > MAX_UNKNOWN_EXCEPTION) {
						return;
					}
					// Reporting the error is itself guarded, so a failure while logging it cannot
					// end the thread.
					try {
						Log.e(TAG, "run error 3", throwable);
					} catch (Throwable tmp) {

					}
				}
			}
		}
	}

	/**
	 * An unset level stays 0, which is below VERBOSE, so a logger built without setOutputLevel
	 * passes every level.
	 */
	public static class Builder {

		private int mLogLevel;
		private String mDir;
		private String mFileNamePrefix;
		private IPrinterListener mPrinterListener;
		private boolean mOpenAndroidLog;

		private IPrinter mPrinter;
		private IQueueExecutor mExecutor;

		private Builder(String dir, String fileNamePrefix) {
			mDir = dir;
			mFileNamePrefix = fileNamePrefix;
		}

		/**
		 * Throws RuntimeException when either string is empty according to Utils.isEmpty, so every
		 * built logger has a directory and prefix.
		 */
		public static Builder obtain(String dir, String logNamePrefix) {
			if (Utils.isEmpty(dir) || Utils.isEmpty(logNamePrefix)) {
				throw new RuntimeException("GeneralLoggerlogDir and logName must be not empty!");
			}
			return new Builder(dir, logNamePrefix);
		}

		public Builder setOpenAndroidLogFlag(boolean openAndroidLog) {
			mOpenAndroidLog = openAndroidLog;
			return this;
		}

		public Builder setOutputLevel(int level) {
			mLogLevel = level;
			return this;
		}

		public Builder setExecutor(IQueueExecutor executor) {
			mExecutor = executor;
			return this;
		}

		/**
		 * The printer is taken from the factory immediately. A null factory resets it to null, so
		 * build falls back to LocalFilePrinter.
		 */
		public Builder setPrinterFactory(IPrinterFactory iPrinterFactory) {

			if (iPrinterFactory != null) {
				mPrinter = iPrinterFactory.getPrinter();
			} else {
				mPrinter = null;
			}

			return this;
		}

		public Builder setPrinterListener(IPrinterListener printerListener) {
			mPrinterListener = printerListener;
			return this;
		}

		/**
		 * Path and listener are applied to whichever printer is used, including a factory-supplied
		 * one; a listener that was never set is passed as null.
		 */
		public GeneralLogger build() {
			if (mPrinter == null) {
				mPrinter = new LocalFilePrinter();
			}
			mPrinter.updatePath(mDir, mFileNamePrefix);
			mPrinter.setListener(mPrinterListener);

			GeneralLogger generalLogger = new GeneralLogger(mPrinter, mExecutor);
			generalLogger.setOutputLevel(mLogLevel);
			generalLogger.setOpenAndroidLogFlag(mOpenAndroidLog);
			return generalLogger;

		}

	}

	/**
	 * 用于运行log任务，支持内存池化减少GC
	 * 
	 */
	private static class LoggerRunnable implements Runnable {

		private static final int MAX_POOL_SIZE = 500;
		public String level;
		public String thread;
		public String tag;
		public String msgWithFormat;
		public Object[] args;
		public long time;
		public Throwable throwable;
		public IPrinter printer;
		/**
		 * 池化500个元素
		 */
		private static LoggerRunnable sPool;
		/**
		 * The pool is a singly linked stack: sPool is the head, mNext links free instances, and
		 * sPoolSize counts them, all guarded by sPoolSync.
		 */
		private LoggerRunnable mNext;
		private static final Object sPoolSync = new Object();
		private static int sPoolSize = 0;

		/**
		 * Pops the head when the pool has one; otherwise allocates outside the lock.
		 */
		public static LoggerRunnable obtain() {
			synchronized (sPoolSync) {
				if (sPool != null) {

					LoggerRunnable m = sPool;
					sPool = m.mNext;
					m.mNext = null;
					sPoolSize--;
					return m;
				}
			}
			return new LoggerRunnable();
		}

		@Override
		public void run() {
			// An instance without a printer is neither printed nor recycled. If printer.log
			// throws, recycle is skipped and the instance is simply not reused.
			if (printer != null) {
				printer.log(level, time, thread, tag, throwable, msgWithFormat, args);
				recycle();
			}
		}

		private void reset() {
			thread = null;
			level = null;
			tag = null;
			msgWithFormat = null;
			args = null;
			time = 0;
			throwable = null;
			printer = null;
		}

		/**
		 * Fields are cleared before pooling so idle instances hold no messages or throwables. The
		 * instance is pushed back only while fewer than 500 are pooled; beyond that it is left to
		 * the garbage collector.
		 */
		void recycle() {
			reset();
			synchronized (sPoolSync) {
				if (sPoolSize < MAX_POOL_SIZE) {
					mNext = sPool;
					sPool = this;
					sPoolSize++;
				}
			}
		}
	}

}
