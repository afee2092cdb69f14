/*
 * Contract for a log sink: log writes one entry, flush pushes buffered output and can roll to a
 * new file, and updatePath sets where files go.
 */
package org.cocos2dx.javascript.base.logger.printer;

import org.cocos2dx.javascript.base.logger.printer.writer.IPrinterListener;

public interface IPrinter {

	public void log(String level, long timestamp, String threadName, String tag, Throwable tr, String msgWithFormat,
			Object... args);
	public String getCurrentLogFilePath();
	public void flush(boolean afterNewFile);
	public void setListener(IPrinterListener listener);
	public void setBuffered(boolean buffered);
	public void updatePath(String logDir, String logName);
}
