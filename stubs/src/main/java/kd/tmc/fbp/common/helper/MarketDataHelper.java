/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: reference rate quotes, read from the stored records of md_referrate_quote (referrate, quotedate, rate). */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.tmc.fbp.common.util.DateUtils;

public class MarketDataHelper {

    /** For each reference rate number, the rate in force on each day from..to (days without any quote yet are left out). */
    public static Map<String, Map<Date, BigDecimal>> batchReferRate(Set<String> numbers, Date from, Date to) {
        Map<String, Map<Date, BigDecimal>> result = new HashMap<>();
        for (String number : numbers) {
            Map<Date, BigDecimal> days = new LinkedHashMap<>();
            for (LocalDate d = DateUtils.toLocal(from); !d.isAfter(DateUtils.toLocal(to)); d = d.plusDays(1)) {
                BigDecimal rate = rateOn(number, DateUtils.toDate(d), false);
                if (rate != null) {
                    days.put(DateUtils.toDate(d), rate);
                }
            }
            result.put(number, days);
        }
        return result;
    }

    /** The rate of the latest quote on or before the date (only of that day when onlyThatDay), or null. */
    static BigDecimal rateOn(String number, Date date, boolean onlyThatDay) {
        QFilter filter = new QFilter("referrate.number", "=", number).and("quotedate", onlyThatDay ? "=" : "<=", date);
        DynamicObject latest = null;
        for (DynamicObject quote : Query.find("md_referrate_quote", filter.toArray())) {
            if (latest == null || quote.getDate("quotedate").after(latest.getDate("quotedate"))) {
                latest = quote;
            }
        }
        return latest == null ? null : latest.getBigDecimal("rate");
    }
}
