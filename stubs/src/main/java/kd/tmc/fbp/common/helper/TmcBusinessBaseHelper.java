/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: base data of orgs. */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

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
     * The rate from one currency to another on a date: the last stored quote (bd_exrate: currency, tocurrency, rate,
     * effectdate) on or before it; 1 for the same currency, null when there is none.
     */
    public static BigDecimal getExchangeRate(Long srcCurrencyId, Long tgtCurrencyId, Long orgId, Date date) {
        if (srcCurrencyId.equals(tgtCurrencyId)) {
            return BigDecimal.ONE;
        }
        List<Query.Hit> quotes = Query.select("bd_exrate", "rate", new QFilter[]{new QFilter("currency", "=", srcCurrencyId),
                new QFilter("tocurrency", "=", tgtCurrencyId), new QFilter("effectdate", "<=", date)}, "effectdate desc", 1);
        return quotes.isEmpty() ? null : (BigDecimal) quotes.get(0).values.get("rate");
    }
}
