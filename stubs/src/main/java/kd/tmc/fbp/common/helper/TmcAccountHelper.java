/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: the bank accounts an org may use. */
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public class TmcAccountHelper {

    /** The accounts (bd_accountbanks) the org holds. */
    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
