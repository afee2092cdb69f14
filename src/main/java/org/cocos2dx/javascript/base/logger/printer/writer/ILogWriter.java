/*
 * Minimal contract for a log sink that takes messages and closes.
 */
package org.cocos2dx.javascript.base.logger.printer.writer;

public interface ILogWriter {

    void writer(String msg);

    void close();
}
