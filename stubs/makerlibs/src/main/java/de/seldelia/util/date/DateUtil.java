/* Stand-in for the maker's util library (see README): only what the program calls. */
package de.seldelia.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats times for a locale and time zone. The date-time pattern uses {@link SimpleDateFormat}
 * syntax; the duration pattern is only kept (nothing formats durations).
 */
public class DateUtil {

    private final Locale locale;
    private final TimeZone timeZone;
    private String datetimePattern = "dd MMM yy HH:mm:ss";
    private String durationPattern = "D 0H:0m:0s";

    public DateUtil(Locale locale, TimeZone timeZone) {
        this.locale = locale == null ? Locale.getDefault() : locale;
        this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
    }

    public void setDatetimePattern(String datetimePattern) {
        this.datetimePattern = datetimePattern;
    }

    public void setDurationPattern(String durationPattern) {
        this.durationPattern = durationPattern;
    }

    /** @param millis ms since the epoch */
    public String getDateTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(datetimePattern, locale);
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }
}
