/*
 * Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: market data, a plain
 * stand-in. The quotes of a reference rate are stored records: the rows (quotedate, rate) of its md_referrate record.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class MarketDataServiceHelper {

    /** The rate the reference rate of that number was last quoted at on or before the date, or null when none. */
    public static BigDecimal referRate(String rateNumber, Date date, boolean flag) {
        DynamicObject latest = null;
        for (DynamicObject rate : Query.find("md_referrate", new QFilter[]{new QFilter("number", "=", rateNumber)})) {
            for (DynamicObject quote : rate.getDynamicObjectCollection("quotes")) {
                Date d = quote.getDate("quotedate");
                if (!d.after(date) && (latest == null || d.after(latest.getDate("quotedate")))) {
                    latest = quote;
                }
            }
        }
        return latest == null ? null : latest.getBigDecimal("rate");
    }
}
