/*
 * Contract for formatting one log event's fields into a single string.
 */
package org.cocos2dx.javascript.base.logger.printer.transformation;

public interface ILogTransformation {
    String log(String level, long time, String thread, String tag,
               Throwable throwable, String msgWithFormat, Object... args);
}
