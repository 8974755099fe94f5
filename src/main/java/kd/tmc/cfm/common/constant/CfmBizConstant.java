package kd.tmc.cfm.common.constant;

/**
 * 业务参数标识
 */
public class CfmBizConstant {

    /** 冲销的利息单 id */
    public static final String INTBILLIDS = "intbillids";

    /** 冲销所用的预提利息单 id */
    public static final String PREINTBILLIDS = "preintbillids";

    /** 冲销界面的业务：writeoff 冲销，unwriteoff 反冲销 */
    public static final String BIZ_WRITEOFF = "bizwriteoff";
}
