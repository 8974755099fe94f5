/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: loan terms written as "1y2m3d", day counts under a basis, and the work days dates are moved to. */
package kd.tmc.fbp.common.helper;

import java.time.LocalDate;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.util.DateUtils;

public class TermHelper {

    private static final Pattern TERM = Pattern.compile("(?:(\\d+)y)?(?:(\\d+)m)?(?:(\\d+)d)?");

    /** The date the term reaches from the start. */
    public static Date getDateByTerm(String term, Date start) {
        Matcher m = TERM.matcher(term.trim());
        if (!m.matches()) {
            return null;
        }
        return DateUtils.toDate(DateUtils.toLocal(start).plusYears(part(m, 1)).plusMonths(part(m, 2)).plusDays(part(m, 3)));
    }

    /** Whether the text is a term; if not, the user is told so. */
    public static boolean isRightFormat(IDataModel model, IFormView view, String term) {
        if (term != null && !term.trim().isEmpty() && TERM.matcher(term.trim()).matches()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("期限格式不正确，请按“1y2m3d”的格式录入。", "TermHelper_0", "tmc-fbp-common"));
        return false;
    }

    /** The days of a year under the basis: 365, 360, or the days of the start's year for Actual/Actual. */
    public static int getBasis_YearDay(Date start, Date end, BasisEnum basis) {
        return basis == BasisEnum.Actual_360 ? 360 : basis == BasisEnum.Actual_Actual ? DateUtils.toLocal(start).lengthOfYear() : 365;
    }

    /** The interest days from start to end (calendar days under each basis). */
    public static int getBasis_BetweenDay(Date start, Date end, BasisEnum basis, DynamicObject[] workCalendars) {
        return DateUtils.getDiffDays(start, end) - 1;
    }

    private static int part(Matcher m, int group) {
        return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
    }

    /** The date the term reaches from the base date. */
    public static Date getDateByBaseDate4ymd(String term, Date base) {
        return getDateByTerm(term, base);
    }

    /** The date moved to a work day of the calendars by the method (unchanged without calendars or with no_adjust). */
    public static Date callAdjustSettleDate(DynamicObjectCollection workCalendar, Date date, AdjustMethodEnum method) {
        if (date == null || workCalendar == null || workCalendar.isEmpty() || method == AdjustMethodEnum.no_adjust) {
            return date;
        }
        int step = method == AdjustMethodEnum.preceding ? -1 : 1;
        LocalDate d = DateUtils.toLocal(date);
        while (!WorkCalendarHelper.isWorkDay(workCalendar, DateUtils.toDate(d))) {
            d = d.plusDays(step);
        }
        if (method == AdjustMethodEnum.modifiedfollowing && d.getMonth() != DateUtils.toLocal(date).getMonth()) {
            return callAdjustSettleDate(workCalendar, date, AdjustMethodEnum.preceding);
        }
        return DateUtils.toDate(d);
    }
}
