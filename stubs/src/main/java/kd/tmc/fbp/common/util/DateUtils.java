/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: date arithmetic. A term text reads "1y2m3d" (zero parts left out). */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateUtils {

    /** Today at midnight. */
    public static Date getCurrentDate() {
        return toDate(LocalDate.now());
    }

    public static Date getCurrentTime() {
        return new Date();
    }

    public static Date getNextYear(Date date, int years) {
        return toDate(toLocal(date).plusYears(years));
    }

    /** The years, months and days from start to end, as "1y2m3d"; "0d" for the same day. */
    public static String getDiff_ymd(Date start, Date end) {
        Period p = Period.between(toLocal(start), toLocal(end));
        String s = (p.getYears() == 0 ? "" : p.getYears() + "y") + (p.getMonths() == 0 ? "" : p.getMonths() + "m")
                + (p.getDays() == 0 ? "" : p.getDays() + "d");
        return s.isEmpty() ? "0d" : s;
    }

    /** The days from start to end counting both ends: the next day gives 2. */
    public static int getDiffDays(Date start, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocal(start), toLocal(end)) + 1;
    }

    /** The date n days after (before, when negative) the given one. */
    public static Date getNextDay(Date date, int days) {
        return toDate(toLocal(date).plusDays(days));
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date the text gives in the pattern, or null when it gives none. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The date at the start (00:00:00) or the end (23:59:59) of its day. */
    public static Date getDataFormat(Date date, boolean startOfDay) {
        if (date == null) {
            return null;
        }
        LocalDate day = toLocal(date);
        return Date.from((startOfDay ? day.atStartOfDay() : day.atTime(23, 59, 59)).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Monday ("beginDate") and Sunday ("endDate") of the current week. */
    public static Map<String, Object> getWeekDate() {
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        Map<String, Object> week = new HashMap<>();
        week.put("beginDate", toDate(monday));
        week.put("endDate", toDate(monday.plusDays(6)));
        return week;
    }

    /** The date the given number of months before date. */
    public static Date getLastMonth(Date date, int months) {
        return toDate(toLocal(date).minusMonths(months));
    }

    public static Date getFirstDayOfCurMonth() {
        return toDate(LocalDate.now().withDayOfMonth(1));
    }

    public static Date getLastDayOfCurMonth() {
        LocalDate now = LocalDate.now();
        return toDate(now.withDayOfMonth(now.lengthOfMonth()));
    }

    /** The date the given number of days before date. */
    public static Date getLastDay(Date date, int days) {
        return toDate(toLocal(date).minusDays(days));
    }
}
