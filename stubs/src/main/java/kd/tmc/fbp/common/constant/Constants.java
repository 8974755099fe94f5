/* Stand-in for the vendor base library (kd.tmc.fbp), written from this project's callers: shared constants. */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}
