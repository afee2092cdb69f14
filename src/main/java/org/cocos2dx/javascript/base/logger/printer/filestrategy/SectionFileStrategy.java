/*
 * Chooses the log file by time and size. Files are named from the log name plus the year, month,
 * day, hour and minute, and a new file is requested when the current one grows too large,
 * disappears, or the clock passes the next check time. To keep getFile cheap, each check runs only
 * after a countdown of calls.
 */
package org.cocos2dx.javascript.base.logger.printer.filestrategy;

import java.io.File;
import java.util.Calendar;

import org.cocos2dx.javascript.base.logger.Utils;

public class SectionFileStrategy implements IFileStrategy{
	
	public static final String LOG_DATE_WITH_MINUTE_FORMAT_STR = "yyyy_MM_dd_HH_mm";

	/**
	 * 最后一次重命名的合法时间
	 */
	private long mLastRenameTime;
	/**
	 * 准备检查生成新文件的时间
	 */
	private long mNextRenameCheckTime;
	/**
	 * 将当前时间分成的5个部分 年，月，日，时，分
	 */
	private int[] mTimes = new int[5];

	//默认的日志分片文件的大小
	public static final int SECTION_FILE_SIZE = 4;
	private static int FILE_SIZE_ONE_M = 1;

	private static final int CHECK_TIME_GAP = 150;
	private static final int CHECK_FILE_EXIST_GAP = 150;
	/**
	 * Counts of getFile calls left before the next time, size and existence check; the size count
	 * starts at 0, so the first call checks size.
	 */
	private int mCheckTimeAfterTimes = CHECK_TIME_GAP, mCheckFileSizeAfterTimes, mCheckFileExistAfterTimes = CHECK_FILE_EXIST_GAP;


	private Calendar mCalendar = Calendar.getInstance();

	private String mCurrentFileName;
	private File mCurrentFile;

	/**
	 * 将毫秒值转换成时间
	 */
	private int[] getTime(long timeMillis) {
		int[] result = new int[5];
		mCalendar.setTimeInMillis(timeMillis);
		result[0] = mCalendar.get(Calendar.YEAR);
		result[1] = mCalendar.get(Calendar.MONTH) + 1;
		result[2] = mCalendar.get(Calendar.DAY_OF_MONTH);
		result[3] = mCalendar.get(Calendar.HOUR_OF_DAY);
		result[4] = mCalendar.get(Calendar.MINUTE);

		return result;
	}

	/**
	 * 根据情况，更新文件名
	 */
	private String getLogFileName(int[] curTime) {
		boolean isNewName = false;
		if (Utils.isEmpty(mCurrentFileName)) {
			isNewName = true;
		}
		// A change in the minute or in any larger field gives a new name; otherwise the current
		// name is reused.
		if (!isNewName) {
			if (curTime[0] != mTimes[0]) {
				isNewName = true;
			}
			if (curTime[1] != mTimes[1]) {
				isNewName = true;
			}
			if (curTime[2] != mTimes[2]) {
				isNewName = true;
			}
			if (curTime[3] != mTimes[3]) {
				isNewName = true;
			}
			if (curTime[4] != mTimes[4]) {
				isNewName = true;
			}
		}
		String result;
		if (isNewName) {
			mTimes = curTime;
			// Month, day, hour and minute are zero-padded to two digits, so minute 7 becomes _07
			// and names with one prefix sort by time.
			StringBuilder sb = new StringBuilder(mFileNamePrefix + "_" + mTimes[0]);
			if (mTimes[1] > 9) {
				sb.append("_").append(mTimes[1]);
			} else {
				sb.append("_").append(0).append(mTimes[1]);
			}
			if (mTimes[2] > 9) {
				sb.append("_").append(mTimes[2]);
			} else {
				sb.append("_").append(0).append(mTimes[2]);
			}
			if (mTimes[3] > 9) {
				sb.append("_").append(mTimes[3]);
			} else {
				sb.append("_").append(0).append(mTimes[3]);
			}
			if (mTimes[4] > 9) {
				sb.append("_").append(mTimes[4]);
			} else {
				sb.append("_").append(0).append(mTimes[4]);
			}
			sb.append(".txt");

			result = sb.toString();
		} else {
			result = mCurrentFileName;
		}

		return result;
	}

	private String mFileNamePrefix;
	private String mDir;
	public void updatePath(String logDir, String logName){
		// Setting the same directory and name again keeps the current file and counters.
		if (Utils.equal(logDir, mDir) && Utils.equal(logName, mFileNamePrefix)) {
			return;
		}

		mCurrentFileName = null;
		mCurrentFile = null;
		mDir = logDir;
		mFileNamePrefix = logName;
		// With the name cleared, the next getFile builds a fresh name and File.
		mTimes[0] = 0;
	}

	public File getFile() {
		if (mCurrentFile != null) {
			// Existence is checked once the countdown reaches zero; a deleted file clears the
			// state so a new one is made below.
			if (mCheckFileExistAfterTimes > 0) {
				mCheckFileExistAfterTimes--;
			} else {
				if (!mCurrentFile.exists()) {
					mCheckFileExistAfterTimes = CHECK_FILE_EXIST_GAP;
					mCurrentFileName = null;
					mCurrentFile = null;
					mTimes[0] = 0;
				}
			}
		}

		if (mCurrentFile == null) {
			if (Utils.isEmpty(mDir) || Utils.isEmpty(mFileNamePrefix)) {
				throw new RuntimeException("SectionFileStrategy" + "logDir and logName must be not empty!");
			}
			createNewFile();
		}

		checkFile();
		return mCurrentFile;
	}

	private void checkFile() {
		boolean continue_ = true;

		if (mCheckFileSizeAfterTimes <= 0) {
			// Shifting by 20 gives whole mebibytes, truncated: 4,194,304 bytes reads as 4 and
			// rolls; 2 or 3 is rechecked after 100 calls, 0 or 1 after 300.
			long size = mCurrentFile.length() >>> 20; // M
			if (size >= SECTION_FILE_SIZE) {
				createNewFile();
				continue_ = false;
			}else if(size > FILE_SIZE_ONE_M){
				mCheckFileSizeAfterTimes = 100;
			}else {
				mCheckFileSizeAfterTimes = 300;
			}
		} else {
			mCheckFileSizeAfterTimes--;
		}

		if (continue_ == false){
			return;
		}

		if (mCheckTimeAfterTimes > 0) {
			mCheckTimeAfterTimes--;
		} else {
			long now = System.currentTimeMillis();
			// Rolls when the clock went back before the last roll or has passed the planned check
			// time; only a successful create resets this countdown.
			if (now < 0 || now < mLastRenameTime || now > mNextRenameCheckTime) {
				createNewFile();
			}
		}
	}

	public File createNewFileForce() {
		createNewFile(true);
		return mCurrentFile;
	}

	private boolean createNewFile() {
		return createNewFile(false);
	}

	/**
	 * 创建一个新的文件
	 */
	private boolean createNewFile(boolean force) {
		boolean result = false;

		long now = System.currentTimeMillis();
		int[] curTime = getTime(now);
		String logFileName = getLogFileName(curTime);
		result = createNewFile(logFileName, force);
		if (result) {
			mLastRenameTime = now;
			// A file created at minute 15 sets the next check 46 minutes later, one minute into
			// the next hour, so the hour change is caught without repeated checks in the same
			// minute.
			if (61 - mTimes[4] > 0) { // 避免同意分钟内多次检查
				mNextRenameCheckTime = mLastRenameTime + (61 - mTimes[4]) * 60 * 1000;
			} else {
				mNextRenameCheckTime = mLastRenameTime + 30 * 60 * 1000;
			}
			mCheckTimeAfterTimes = CHECK_TIME_GAP;
		}
		return result;
	}

	private boolean createNewFile(String newFileName, boolean force) {
		boolean created = false;
		// An unchanged name creates nothing unless forced; forcing builds a new File object for
		// the same path.
		if (Utils.equal(newFileName, mCurrentFileName) == false || force) {
			mCurrentFileName = newFileName;

			mCurrentFile = new File(mDir, mCurrentFileName);
			Utils.ensureFileExist(mCurrentFile);
			
			created = true;
			mCheckFileSizeAfterTimes = 0;
			mCheckFileExistAfterTimes = CHECK_FILE_EXIST_GAP;
		}

		return created;
	}
}
