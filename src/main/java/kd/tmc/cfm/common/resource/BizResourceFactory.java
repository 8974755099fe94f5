package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cfm.common.enums.DataSourceEnum;

/**
 * 按单据来源取提示信息
 */
public class BizResourceFactory {

    public AbstractBizResource getBizResource(String dataSource) {
        String name;
        if (DataSourceEnum.IFM.getValue().equals(dataSource)) {
            name = ResManager.loadKDString("贷款合同", "BizResourceFactory_0", "tmc-cfm-common");
        } else if (DataSourceEnum.isInvest(dataSource)) {
            name = ResManager.loadKDString("投资合同", "BizResourceFactory_1", "tmc-cfm-common");
        } else {
            name = ResManager.loadKDString("借款合同", "BizResourceFactory_4", "tmc-cfm-common");
        }
        return new AbstractBizResource() {
            @Override
            protected String getContractName() {
                return name;
            }
        };
    }
}
