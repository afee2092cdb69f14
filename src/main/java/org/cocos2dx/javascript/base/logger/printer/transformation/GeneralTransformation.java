/*
 * Renders one log event as a text line: the formatted time, thread, level, tag and the message
 * built by Utils.createMessage, followed by a stack trace when a throwable is given.
 */
package org.cocos2dx.javascript.base.logger.printer.transformation;

import android.util.Log;

import org.cocos2dx.javascript.base.logger.Utils;

public class GeneralTransformation implements ILogTransformation {

    private static final String PID = String.valueOf(android.os.Process.myPid()) + "-";

    private StringBuilder mStringBuilder;
    private DateFormater mDateFormat;

    public GeneralTransformation(DateFormater dateFormater) {
        this.mStringBuilder = new StringBuilder();
        this.mDateFormat = dateFormater;
    }

    public GeneralTransformation() {
        this(null);
    }

    @Override
    public String log(String level, long time, String thread, String tag,
                      Throwable throwable, String msgWithFormat, Object... args) {
        // Lazily creates the default formatter when null was passed to the constructor.
        if (mDateFormat == null) {
            mDateFormat = new DateFormater();
        }

        // Level and tag are joined without a space, so level D with tag Net gives "12:00:00.000
        // main DNet: msg".
        mStringBuilder.append(mDateFormat
                .getDateAndTime(time)).append(" ")
                .append(thread).append(" ")
                .append(level)
                .append(tag)
                .append(": ").append(Utils.createMessage(msgWithFormat, args)).append('\n');

        if (throwable != null) {
            mStringBuilder.append(" Exception occurs at ").append( Log.getStackTraceString( throwable )).append('\n');
        }

        String result = mStringBuilder.toString();
        // Clears the reused builder so the next call does not repeat this line.
        mStringBuilder.delete(0, mStringBuilder.length());
        return result;
    }
}
