/*
 * Persists log entries to files. The transformation turns each entry into text, the file strategy
 * picks the target file, and the file writer appends it. The printer keeps the File it last opened
 * and swaps the writer's output whenever the strategy returns a different File object, telling the
 * listener the new path. updatePath must run before the first log or flush(true), because the
 * default strategy throws while it has no directory or name.
 */
package org.cocos2dx.javascript.base.logger.printer;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import org.cocos2dx.javascript.base.logger.LogLevel;
import org.cocos2dx.javascript.base.logger.Utils;
import org.cocos2dx.javascript.base.logger.printer.filestrategy.IFileStrategy;
import org.cocos2dx.javascript.base.logger.printer.filestrategy.SectionFileStrategy;
import org.cocos2dx.javascript.base.logger.printer.transformation.GeneralTransformation;
import org.cocos2dx.javascript.base.logger.printer.transformation.ILogTransformation;
import org.cocos2dx.javascript.base.logger.printer.writer.AbstractFileWriter;
import org.cocos2dx.javascript.base.logger.printer.writer.BufferedFileWriter;
import org.cocos2dx.javascript.base.logger.printer.writer.IPrinterListener;

// Not thread safe
public class LocalFilePrinter implements IPrinter {

	private static final String TAG = "LocalFilePrinter";

	private IFileStrategy mFileStrategy;
	private AbstractFileWriter mWriter;
	private ILogTransformation mLogTransformer;

	private IPrinterListener mListener;

	public LocalFilePrinter() {
		this(null, null, null);
	}

	/**
	 * Each null part falls back to its default: section files, a buffered writer and general
	 * formatting.
	 */
	private LocalFilePrinter(IFileStrategy fileStrategy, AbstractFileWriter fileWriter,
			ILogTransformation logTransformation) {
		if (fileStrategy == null) {
			mFileStrategy = new SectionFileStrategy();
		} else {
			mFileStrategy = fileStrategy;
		}

		if (fileWriter == null) {
			mWriter = new BufferedFileWriter();
		} else {
			mWriter = fileWriter;
		}

		if (logTransformation == null) {
			mLogTransformer = new GeneralTransformation();
		} else {
			mLogTransformer = logTransformation;
		}
	}

	/**
	 * The file the writer currently targets; it is null before the first open or after an open
	 * failed.
	 */
	private File mCurrentLogFile;


		@Override
		public void log(String level, long timestamp, String threadName, String tag, Throwable tr, String msgWithFormat,
				Object... args) {
			// A null or empty transformation result writes nothing and never reaches the file
			// strategy.
			String contentMsg = mLogTransformer.log(level, timestamp, threadName, tag, tr, msgWithFormat, args);
			if (contentMsg == null || contentMsg.length() <= 0)
				return;
			
			File newFile = mFileStrategy.getFile();
			if(newFile == null) return;
			
			// Identity, not path, is compared: the strategy keeps returning the same File object
			// until it rolls or rebuilds its file, so a new object means a new target.
			if (newFile != mCurrentLogFile) {
				updateNewFile(newFile);
				// The listener gets the file actually opened, which can be a retry file rather
				// than newFile.
				if(mListener != null && mCurrentLogFile != null){
					mListener.onLogFileChanged(mCurrentLogFile.getAbsolutePath());
				}
			}

			try {
				mWriter.writer(contentMsg, timestamp);
			} catch (IOException e) {
				AndroidPrinter.log(LogLevel.LEVEL_ERROR_STR, TAG, e, " writer error %s", newFile.getAbsolutePath());
				// On a write failure the current file is reopened; the listener hears of it only
				// when that reopen ended on a different file, such as a forced new one.
				File temp = mCurrentLogFile;
				updateNewFile(mCurrentLogFile);
				if(mListener != null && mCurrentLogFile != null && temp != mCurrentLogFile){
					mListener.onLogFileChanged(mCurrentLogFile.getAbsolutePath());
				}
			}
		}

		@Override
		public void updatePath(String logDir, String logName) {
			// Empty values fail fast here rather than later inside the strategy.
			if (Utils.isEmpty(logDir) || Utils.isEmpty(logName)) {
				throw new RuntimeException(TAG + "logDir and logName must be not empty!");
			}
			
			mFileStrategy.updatePath(logDir, logName);
		}

		public String getCurrentLogFilePath(){
			// An empty string, not null, when no file is open.
			return mCurrentLogFile != null ? mCurrentLogFile.getAbsolutePath() : "";
		}
		
		@Override
		public void setListener(IPrinterListener listener) {
			mListener = listener;
		}

		@Override
		public void setBuffered(boolean buffered) {
			if(mWriter != null) mWriter.setBuffered(buffered);
		}


	@Override
	public void flush(boolean afterNewFile) {
		if (mWriter != null) {
			try {
				mWriter.flush(afterNewFile);
				
				// Rolling comes after the flush, so buffered entries land in the old file; within
				// the same minute the forced file has the same name, yet it is a fresh File object
				// and is still reported.
				if(afterNewFile){
					File temp = mCurrentLogFile;
					updateNewFile(createNewFile());
					if(mListener != null && mCurrentLogFile != null && mCurrentLogFile != temp){
						mListener.onLogFileChanged(mCurrentLogFile.getAbsolutePath());
					}
				}
			} catch (IOException e) {
				// Flush errors go both into the log itself, with timestamp 0 and no thread name,
				// and to logcat.
				log(LogLevel.LEVEL_ERROR_STR, 0, "", TAG, e, " flush error"+ (afterNewFile ? "true" : "false"));
				AndroidPrinter.log(LogLevel.LEVEL_ERROR_STR, TAG, e, " flush error"+ (afterNewFile ? "true" : "false"));
			}
		}
	}

	/**
	 * mCurrentLogFile is set before opening, so it ends up null if the open fails. A failed open
	 * is retried once with a forced new file. The writer is swapped only when an open succeeded,
	 * so after two failures the old writer stays in place and mCurrentLogFile is null.
	 */
	private void updateNewFile(File newLogFile) {
		if (newLogFile != null) {
			ensureFileExist(newLogFile);
			Writer output = null;
			try {
				mCurrentLogFile = newLogFile;
				output = mWriter.createWrite(mCurrentLogFile);
			} catch (IOException e) {
				AndroidPrinter.log(LogLevel.LEVEL_ERROR_STR, TAG, e, " updateNewFile error %s", newLogFile.getAbsolutePath());
				mCurrentLogFile = null;
				File retry = createNewFile();
				if (retry != null) {
					try {
						mCurrentLogFile = retry;
						output = mWriter.createWrite(mCurrentLogFile);
					} catch (IOException e1) {
						mCurrentLogFile = null;
						AndroidPrinter.log(LogLevel.LEVEL_ERROR_STR, TAG, e1, " updateNewFile error retry %s", retry.getAbsolutePath());
					}
				}
			}
			if (output != null) {
				mWriter.update(output);
			}
		}
	}

	private void ensureFileExist(File file) {
		Utils.ensureFileExist(file);
	}

	/**
	 * Used by flush and by the open retry; the strategy rebuilds its current file even when the
	 * name is unchanged.
	 */
	private File createNewFile() {
		return mFileStrategy.createNewFileForce();
	}

	/**
	 * A factory of printers over the given file strategy, writer and transformation.
	 */
	public static LocalFilePrinterFactory createPrinterFactory(IFileStrategy fileStrategy,
			AbstractFileWriter fileWriter, ILogTransformation logTransformation) {
		return new LocalFilePrinterFactory(fileStrategy, fileWriter, logTransformation);
	}

	/**
	 * The constructor is private, so it is built through createPrinterFactory. Every printer
	 * it makes shares the same strategy, writer and transformer objects, and null parts fall back
	 * to the defaults.
	 */
	public static class LocalFilePrinterFactory implements IPrinterFactory {

		private LocalFilePrinterFactory(IFileStrategy fileStrategy, 
				AbstractFileWriter fileWriter, ILogTransformation logTransformation) {
			mFileStrategy = fileStrategy;
			mWriter = fileWriter;
			mLogTransformer = logTransformation;
		}

		private IFileStrategy mFileStrategy;
		private AbstractFileWriter mWriter;
		private ILogTransformation mLogTransformer;

		@Override
		public IPrinter getPrinter() {
			return new LocalFilePrinter(mFileStrategy, mWriter, mLogTransformer);
		}
	}
}
