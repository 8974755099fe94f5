/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the market data service (quotes read from stored records, see MarketDataHelper). */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

public class MarketDataServiceHelper {

    /** The reference rate in force on the date (quoted that very day when onlyThatDay), or null. */
    public static BigDecimal referRate(String number, Date date, boolean onlyThatDay) {
        return MarketDataHelper.rateOn(number, date, onlyThatDay);
    }
}
