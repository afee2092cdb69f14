package org.cocos2dx.javascript.base.logger.printer.writer;

public interface IPrinterListener {

    /**
     * Called with content when the current log file changes.
     */
    void onLogFileChanged(String content);
}
