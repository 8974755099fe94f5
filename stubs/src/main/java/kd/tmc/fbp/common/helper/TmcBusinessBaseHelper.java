/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: base data of orgs, and exchange rates (market data, a plain stand-in: the stored bd_exrate quotes). */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class TmcBusinessBaseHelper {

    /** The base currency of an accounting org (its bos_org basecurrency), or null. */
    public static DynamicObject getBaseCurrency(long orgId) {
        DynamicObject org = Store.find("bos_org", orgId);
        return org == null ? null : org.getDynamicObject("basecurrency");
    }

    /** The base currency the org's cash accounts keep: its base currency. */
    public static DynamicObject getCasBaseCurrency(Long orgId) {
        return getBaseCurrency(orgId);
    }

    /**
     * The rate that turns an amount of the source currency into the target currency on the date: 1 for the same
     * currency, else the latest bd_exrate quote on or before the date, of the pair or (inverted) of the reverse pair;
     * null when there is none.
     */
    public static BigDecimal getExchangeRate(long srcCcyId, long tgtCcyId, long orgId, Date date) {
        if (srcCcyId == tgtCcyId) {
            return BigDecimal.ONE;
        }
        DynamicObject quote = latestRate(srcCcyId, tgtCcyId, date);
        if (quote != null) {
            return quote.getBigDecimal("excval");
        }
        quote = latestRate(tgtCcyId, srcCcyId, date);
        return quote == null ? null : BigDecimal.ONE.divide(quote.getBigDecimal("excval"), 10, RoundingMode.HALF_UP);
    }

    private static DynamicObject latestRate(long srcCcyId, long tgtCcyId, Date date) {
        DynamicObject latest = null;
        for (DynamicObject q : Query.find("bd_exrate", new QFilter("orgcur", "=", srcCcyId).and("cur", "=", tgtCcyId)
                .and("effdate", "<=", date).toArray())) {
            latest = latest == null || q.getDate("effdate").after(latest.getDate("effdate")) ? q : latest;
        }
        return latest;
    }
}
