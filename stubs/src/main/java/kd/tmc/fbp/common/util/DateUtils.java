/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: date arithmetic on calendar days. */
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateUtils {

    /** Today at 00:00. */
    public static Date getCurrentDate() {
        return toDate(LocalDate.now());
    }

    /** The days from a to b counting both ends: 2024-01-01 to 2024-01-31 gives 31. */
    public static int getDiffDays(Date a, Date b) {
        return (int) ChronoUnit.DAYS.between(toLocal(a), toLocal(b)) + 1;
    }

    /** The date n days after (before, when negative) the given one. */
    public static Date getNextDay(Date date, int days) {
        return toDate(toLocal(date).plusDays(days));
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
