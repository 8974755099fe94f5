/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: which bank accounts an org may use. */
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public class TmcAccountHelper {

    /** The accounts of bd_accountbanks that the org opened. */
    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("openorg", "=", orgId);
    }
}
