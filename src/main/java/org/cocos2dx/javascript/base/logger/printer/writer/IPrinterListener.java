package org.cocos2dx.javascript.base.logger.printer.writer;

public interface IPrinterListener {

    /**
     * Called with the new file's absolute path when the current log file changes.
     */
    void onLogFileChanged(String newFileAbsolutePath);
}
