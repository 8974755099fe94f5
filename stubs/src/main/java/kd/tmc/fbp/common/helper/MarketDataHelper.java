/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: reference rate quotes over days (see MarketDataServiceHelper). */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.tmc.fbp.common.util.DateUtils;

public class MarketDataHelper {

    /** For each reference rate number, the rate in force on each day from..to (days before any quote are left out). */
    public static Map<String, Map<Date, BigDecimal>> batchReferRate(Set<String> numbers, Date from, Date to) {
        Map<String, Map<Date, BigDecimal>> result = new HashMap<>();
        for (String number : numbers) {
            Map<Date, BigDecimal> days = new LinkedHashMap<>();
            for (LocalDate d = DateUtils.toLocal(from); !d.isAfter(DateUtils.toLocal(to)); d = d.plusDays(1)) {
                BigDecimal rate = MarketDataServiceHelper.referRate(number, DateUtils.toDate(d), false);
                if (rate != null) {
                    days.put(DateUtils.toDate(d), rate);
                }
            }
            result.put(number, days);
        }
        return result;
    }
}
