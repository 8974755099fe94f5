/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: terms ("1y6m15d") and day counts under a basis. */
package kd.tmc.fbp.common.helper;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.util.DateUtils;

public class TermHelper {

    private static final Pattern TERM_PART = Pattern.compile("(\\d+)([ymd])");

    /** The date a term ("1y6m15d": years, months, days) after the start. */
    public static Date getDateByTerm(String term, Date start) {
        LocalDate date = DateUtils.toLocal(start);
        Matcher m = TERM_PART.matcher(term.toLowerCase());
        while (m.find()) {
            int n = Integer.parseInt(m.group(1));
            date = "y".equals(m.group(2)) ? date.plusYears(n) : "m".equals(m.group(2)) ? date.plusMonths(n) : date.plusDays(n);
        }
        return DateUtils.toDate(date);
    }

    /** The days of a year under the basis: 365, 360, or the days of the start's year for Actual/Actual. */
    public static int getBasis_YearDay(Date start, Date end, BasisEnum basis) {
        return basis == BasisEnum.Actual_360 ? 360 : basis == BasisEnum.Actual_Actual ? DateUtils.toLocal(start).lengthOfYear() : 365;
    }

    /** The interest days from start to end (calendar days under each basis). */
    public static int getBasis_BetweenDay(Date start, Date end, BasisEnum basis, DynamicObject[] workCalendars) {
        return (int) ChronoUnit.DAYS.between(DateUtils.toLocal(start), DateUtils.toLocal(end));
    }
}
