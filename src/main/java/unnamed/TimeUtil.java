/*
 * Formats timestamps as local clock and date text and compares them by day or by minute. The
 * Calendar-based formatting adds only the user-set extra offset and relies on the default time
 * zone for the rest, while startOfDay adds the raw zone offset explicitly. The formatting methods
 * share one static Calendar and Date, so the methods that load and read them are synchronized. The
 * extra offset is read from config at class load, where an unparsable value is ignored, and
 * setTimeZoneOffset writes it back.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeUtil {

    private static Calendar calendar;
    /**
     * The default time zone's raw offset in milliseconds, read once at class load; startOfDay uses
     * it.
     */
    public static int rawOffset;
    /**
     * Extra offset in milliseconds added to every time; it stays zero when no valid value is
     * saved.
     */
    public static int timeZoneOffset = 0;
    private static Date scratchDate;

    static {
        String savedOffset = ConfigStore.loadConfig("TIMEZONE_OFFSET");

        if (!StringUtils.isEmpty(savedOffset)) {
            try {
                timeZoneOffset = Integer.parseInt(savedOffset);
            } catch (Exception ex) {
            }
        }

        calendar = Calendar.getInstance();
        scratchDate = new Date();
        rawOffset = TimeZone.getDefault().getRawOffset();
    }

    public static void setTimeZoneOffset(int offset) {
        timeZoneOffset = offset;
        ConfigStore.saveConfig("TIMEZONE_OFFSET", String.valueOf(offset));
    }

    public static int getTimeZoneOffset() { return timeZoneOffset; }

    private static void syncCalendar(long time) {
        // Shifts the instant by the user offset before the Calendar, working in the default zone,
        // splits it into fields.
        scratchDate.setTime(time + timeZoneOffset);
        calendar.setTime(scratchDate);
    }

    /**
     * Pads values below 10 to two digits: 7 becomes 07, and 12 stays 12.
     */
    private static String padTwo(int value) {
        return (value < 10) ? new StringBuffer().append("0").append(value).toString() : String.valueOf(value);
    }

    public static synchronized String formatHourMinute(long time) {
        Calendar cal = calendar;
        syncCalendar(time);
        StringBuffer result = new StringBuffer();
        // Field 11 is Calendar.HOUR_OF_DAY (0 to 23), and field 12 is MINUTE.
        result.append(padTwo(cal.get(11)));
        result.append(":");
        result.append(padTwo(cal.get(12)));
        return result.toString();
    }

    /**
     * Compares the local midnights from startOfDay, so both times are shifted by the same offsets.
     */
    public static boolean isSameDay(long t1, long t2) {
        return startOfDay(t1) == startOfDay(t2);
    }

    public static synchronized String formatDateText(long time, boolean includeYear) {
        Calendar cal = calendar;
        syncCalendar(time);

        // Fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH; the zero-based month
        // indexes monthNames directly.
        int year = cal.get(1);
        int month = cal.get(2);
        int day = cal.get(5);

        return new StringBuffer().append(
            includeYear ? new StringBuffer().append(year).append(Strings.get("DATE_DELIMITER")).toString() : ""
        ).append(Strings.monthNames[month]).append(Strings.get("DATE_DELIMITER")).append(day).toString();
    }

    public static String formatDate(long time) { return formatDateText(time, false); }

    public static synchronized String formatTime(long time, boolean includeSeconds) {
        Calendar cal = calendar;
        syncCalendar(time);
        int hour = cal.get(11);
        int minute = cal.get(12);
        int second = cal.get(13);

        return new StringBuffer().append(padTwo(hour)).append(":").append(padTwo(minute)).append(
            includeSeconds ? new StringBuffer().append(":").append(padTwo(second)).toString() : ""
        ).toString();
    }

    private static synchronized String formatWeekday(long time) {
        Calendar cal = calendar;
        syncCalendar(time);
        // Field 7 is DAY_OF_WEEK, which starts at 1 for Sunday, so one is subtracted to index
        // dayNames.
        return Strings.dayNames[cal.get(7) - 1];
    }

    /**
     * Not synchronized itself; each part takes the lock separately, so the date, weekday and time
     * pieces come from separate passes over the shared Calendar.
     */
    public static String formatDateTime(long time, boolean includeWeekday, boolean includeYear) {
        return new StringBuffer().append(formatDateText(time, includeYear)).append(" ").append(
            includeWeekday ? new StringBuffer().append(formatWeekday(time)).append(" ").toString() : ""
        ).append(formatTime(time, false)).toString();
    }

    public static String formatDateTimeShort(long time) { return formatDateTime(time, false, false); }

    // Midnight of the local day containing the given time, with both offsets applied
    private static long startOfDay(long time) {
        long adjusted = time + (rawOffset + timeZoneOffset);
        // Example: with both offsets zero, a time of 90000000 ms gives 90000000 - 3600000 =
        // 86400000.
        return adjusted - (adjusted % 86400000L) - rawOffset - timeZoneOffset;
    }

    /**
     * Compares whole minutes since the epoch using integer division: 0 and 59999 match, but 59999
     * and 60000 do not.
     */
    public static boolean isSameMinute(long t1, long t2) {
        return t1 / 60000L == t2 / 60000L;
    }
}
