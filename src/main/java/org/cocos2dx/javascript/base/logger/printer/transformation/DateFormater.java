/*
 * Turns millisecond timestamps into time-of-day text by loading each into one reused Date and
 * formatting it with one SimpleDateFormat.
 */
package org.cocos2dx.javascript.base.logger.printer.transformation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormater {

    private SimpleDateFormat mDateFormat;
    private Date mDate = new Date();

    public DateFormater() {
        this(null);
    }

    public DateFormater(SimpleDateFormat dateFormat) {
        // Null, as the no-argument constructor passes, selects the default pattern.
        if (dateFormat == null){
            mDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.SIMPLIFIED_CHINESE);
        } else {
            mDateFormat = dateFormat;
        }
    }

    public String getDateAndTime(long time) {
        mDate.setTime(time);
        return mDateFormat.format(mDate);
    }

}
