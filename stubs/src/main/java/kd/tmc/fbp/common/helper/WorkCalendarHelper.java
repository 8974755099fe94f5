/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: work days of work calendars (bd_workcalendar: weekends and the listed holidays are rest days). */
package kd.tmc.fbp.common.helper;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.DateUtils;

public class WorkCalendarHelper {

    /** Whether the date is a work day in every calendar of the multi-basedata rows. */
    public static boolean isWorkDay(DynamicObjectCollection calendars, Date date) {
        LocalDate day = DateUtils.toLocal(date);
        if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            return false;
        }
        for (DynamicObject row : calendars) {
            DynamicObject calendar = row.getDynamicObject("fbasedataid");
            for (DynamicObject holiday : calendar.getDynamicObjectCollection("holidays")) {
                if (day.equals(DateUtils.toLocal(holiday.getDate("holiday")))) {
                    return false;
                }
            }
        }
        return true;
    }
}
