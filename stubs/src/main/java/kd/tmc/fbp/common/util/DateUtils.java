/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: dates and terms ("1y2m3d": years, months, days). */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    /** Today, at the start of the day. */
    public static Date getCurrentDate() {
        return toDate(LocalDate.now());
    }

    /** The term from start to end as "1y2m3d", leaving out the zero parts ("0d" for the same day). */
    public static String getDiff_ymd(Date start, Date end) {
        Period p = Period.between(toLocal(start), toLocal(end));
        String term = (p.getYears() != 0 ? p.getYears() + "y" : "") + (p.getMonths() != 0 ? p.getMonths() + "m" : "")
                + (p.getDays() != 0 ? p.getDays() + "d" : "");
        return term.isEmpty() ? "0d" : term;
    }

    public static Date stringToDate(String text, String format) {
        try {
            return new SimpleDateFormat(format).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date in " + format + ": " + text, e);
        }
    }

    /** The date the given number of days before date. */
    public static Date getLastDay(Date date, int days) {
        return toDate(toLocal(date).minusDays(days));
    }

    public static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
