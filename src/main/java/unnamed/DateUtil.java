/*
 * Converts between calendar fields and a second count that starts at the 1970 epoch but counts day
 * 1 as a whole day, and turns those counts into text. now() reads the device clock through
 * Calendar, shifts it by hour offsets from Settings and encodes it with toEpoch(). formatTime()
 * and today() split a count back with fromEpoch(), whose array holds second, minute, hour, day,
 * month and year at indexes 0 to 5. The public timeText and dayText fields cache current values,
 * and refreshTime() and refreshDay() rebuild them.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class DateUtil {
    /**
     * Month lengths of a common year, with index 0 for January; toEpoch() and fromEpoch() supply
     * February's length themselves.
     */
    private static final byte[] DAYS_IN_MONTH =
            Codec.parseBytes("31,28,31,30,31,30,31,31,30,31,30,31", ',', 10);
    private static final int[] MONTH_VALUES = new int[]{
            Calendar.JANUARY, Calendar.FEBRUARY, Calendar.MARCH, Calendar.APRIL, Calendar.MAY,
            Calendar.JUNE, Calendar.JULY, Calendar.AUGUST, Calendar.SEPTEMBER, Calendar.OCTOBER,
            Calendar.NOVEMBER, Calendar.DECEMBER};
    /**
     * Static initialisers run in textual order, so this call works only because DAYS_IN_MONTH and
     * MONTH_VALUES above are already set; moving these fields above them would leave the arrays
     * null during now().
     */
    public static String timeText = formatNow(true, false);
    public static String dayText = today();

    /**
     * Turns a Calendar month constant into 1 to 12 by its position in MONTH_VALUES, so nothing
     * depends on the constants' own values; an unknown value gives -1.
     */
    private static int monthNumber(int m) {
        for (int idx = 0; idx < 12; idx++) {
            if (MONTH_VALUES[idx] == m) {
                return idx + 1;
            }
        }
        return -1;
    }

    /**
     * The Calendar fields are read in the default time zone, encoded with toEpoch(), then shifted
     * by Settings.getInt(90) whole hours, e.g. a setting of 2 adds 7200 seconds. That result is
     * returned when utc is true; otherwise toLocal() adds a second hour offset from
     * Settings.getInt(87).
     */
    public static long now(boolean utc) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        long ts = toEpoch(cal.get(Calendar.YEAR),
                monthNumber(cal.get(Calendar.MONTH)),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND))
                + Settings.getInt(90) * 3600L;
        if (utc) {
            return ts;
        }
        return toLocal(ts);
    }

    /**
     * Zero means no date. When timeOnly is false the date comes first, e.g. {5,7,9,3,4,2024} gives
     * "03.04.2024 09:07".
     */
    public static String formatTime(boolean timeOnly, boolean seconds, long ts) {
        if (ts == 0L) {
            return "<no_date>";
        }
        int[] parts = fromEpoch(ts);
        StringBuffer sb = new StringBuffer();
        if (!timeOnly) {
            sb.append(Codec.pad2(parts[3]))
                    .append('.')
                    .append(Codec.pad2(parts[4]))
                    .append('.')
                    .append(parts[5])
                    .append(' ');
        }
        sb.append(Codec.pad2(parts[2]))
                .append(':')
                .append(Codec.pad2(parts[1]));
        if (seconds) {
            sb.append(':').append(Codec.pad2(parts[0]));
        }
        return sb.toString();
    }

    /**
     * Gives the local date as day and month without padding, e.g. day 3 of month 4 becomes "3.4";
     * year and time are left out, so the value changes once a day.
     */
    private static String today() {
        long ts = now(false);
        if (ts == 0L) {
            return "<no_date>";
        }
        int[] parts = fromEpoch(ts);
        StringBuffer sb = new StringBuffer();
        sb.append(parts[3]).append('.').append(parts[4]);
        return sb.toString();
    }

    public static boolean refreshDay() {
        // today() is evaluated again for the assignment; true tells the caller the date part
        // changed since the last refresh.
        if (!dayText.equals(today())) {
            dayText = today();
            return true;
        }
        return false;
    }

    public static void refreshTime() {
        timeText = formatNow(true, false);
    }

    /**
     * Day 1 counts as a whole day, so 1970-01-01 00:00:00 gives 86400, not 0; fromEpoch() undoes
     * this. The (year - 1968) / 4 term already includes the current year's leap day, and the leap
     * year branch takes it back out, because the febDays months below add it when passed. 2000 is
     * a common year in both methods. Example: 1970-02-01 gives 1 + 31 = 32 days.
     */
    public static long toEpoch(int year, int month, int day,
                               int hour, int minute, int second) {
        int days = (year - 1970) * 365 + day + (year - 1968) / 4;
        if (year >= 2000) {
            days--;
        }
        int febDays;
        if (year % 4 == 0 && year != 2000) {
            days--;
            febDays = 29;
        } else {
            febDays = 28;
        }
        // Adds the full months before the given one; month 1 adds nothing, and February uses the
        // febDays chosen above.
        for (int m = 0; m < month - 1; m++) {
            days += m == 1 ? febDays : DAYS_IN_MONTH[m];
        }
        return days * 24L * 3600L + hour * 3600L + minute * 60L + second;
    }

    /**
     * Reverses toEpoch(). The loops below stop when a subtraction would leave zero or less, so the
     * day ends between 1 and the month length; 86400 gives day 1, month 1, year 1970.
     */
    public static int[] fromEpoch(long ts) {
        int second = (int) (ts % 60L);
        int minute = (int) (ts / 60L % 60L);
        ts -= minute * 60;
        int hour = (int) (ts / 3600L % 24L);
        ts -= hour * 3600;
        int dayCount = (int) (ts / 86400L);
        int year = 1970;
        // Removes whole years while more than a year's days remain, using the same leap rule as
        // toEpoch(); a remainder of exactly 365 in a common year stays in that year as 31
        // December.
        while (true) {
            int yearDays;
            if (year % 4 == 0 && year != 2000) {
                yearDays = 366;
            } else {
                yearDays = 365;
            }
            int next = dayCount - yearDays;
            if (next <= 0) {
                break;
            }
            dayCount = next;
            year++;
        }
        int febDays = year % 4 == 0 && year != 2000 ? 29 : 28;
        int month = 1;
        int idx = 0;
        // The remaining dayCount becomes the 1-based day of the month. Example: 32 days left in
        // 1970 lose 31 for January, leaving 1 in February.
        while (idx < 12) {
            int monthDays = idx == 1 ? febDays : DAYS_IN_MONTH[idx];
            int next = dayCount - monthDays;
            if (next <= 0) {
                break;
            }
            dayCount = next;
            month++;
            idx++;
        }
        return new int[]{second, minute, hour, dayCount, month, year};
    }

    public static String formatNow(boolean timeOnly, boolean seconds) {
        return formatTime(timeOnly, seconds, now(false));
    }

    public static long toLocal(long ts) {
        return ts + Settings.getInt(87) * 3600L;
    }

    /**
     * Splits seconds into days, hours and minutes, dropping leftover seconds and any part that is
     * zero, so 0 or 59 gives an empty string. Example: 90061 gives 1 day with 3661 left, then 1
     * hour with 61 left, then 1 minute, each followed by its label from Strings.
     */
    public static String formatDuration(long seconds) {
        StringBuffer sb = new StringBuffer();
        int days = (int) (seconds / 86400L);
        seconds %= 86400L;
        int hours = (int) (seconds / 3600L);
        seconds %= 3600L;
        int minutes = (int) (seconds / 60L);
        if (days != 0) {
            sb.append(days).append(' ').append(Strings.get(141)).append(' ');
        }
        if (hours != 0) {
            sb.append(hours).append(' ').append(Strings.get(133)).append(' ');
        }
        if (minutes != 0) {
            sb.append(minutes).append(' ').append(Strings.get(139));
        }
        return sb.toString();
    }

    /**
     * Reads today's weekday in the default time zone without the Settings offsets now() applies;
     * the default branch uses the same Strings entry as Monday.
     */
    public static String weekdayText() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int dayIdx;
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                dayIdx = 136;
                break;
            case Calendar.MONDAY:
                dayIdx = 138;
                break;
            case Calendar.TUESDAY:
                dayIdx = 142;
                break;
            case Calendar.WEDNESDAY:
                dayIdx = 135;
                break;
            case Calendar.THURSDAY:
                dayIdx = 137;
                break;
            case Calendar.FRIDAY:
                dayIdx = 134;
                break;
            case Calendar.SATURDAY:
                dayIdx = 140;
                break;
            default:
                dayIdx = 138;
                break;
        }
        return Strings.get(dayIdx);
    }
}
