package kd.tmc.cfm.common.resource;

/**
 * 按单据来源取业务提示信息
 */
public class BizResourceFactory {

    public AbstractBizResource getBizResource(String dataSource) {
        return new AbstractBizResource() {
        };
    }
}
