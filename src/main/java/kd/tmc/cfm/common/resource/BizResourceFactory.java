/*
 * Maps a bill's data source value to a localized contract label, checking in turn loan,
 * investment, bond issuance plan and finance lease, and returns an AbstractBizResource whose
 * getContractName yields that label.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cfm.common.enums.DataSourceEnum;

/**
 * 按单据来源取合同操作的提示信息
 */
public class BizResourceFactory {

    /**
     * Any value that matches none of the four checks gets the borrowing contract label.
     */
    public AbstractBizResource getBizResource(String dataSource) {
        String name;
        if (DataSourceEnum.IFM.getValue().equals(dataSource)) {
            name = ResManager.loadKDString("贷款合同", "BizResourceFactory_0", "tmc-cfm-common");
        } else if (DataSourceEnum.CIM.getValue().equals(dataSource)) {
            name = ResManager.loadKDString("投资合同", "BizResourceFactory_1", "tmc-cfm-common");
        } else if (DataSourceEnum.isBond(dataSource)) {
            name = ResManager.loadKDString("债券发行计划", "BizResourceFactory_2", "tmc-cfm-common");
        } else if (DataSourceEnum.FL.getValue().equals(dataSource)) {
            name = ResManager.loadKDString("融资租赁合同", "BizResourceFactory_3", "tmc-cfm-common");
        } else {
            name = ResManager.loadKDString("借款合同", "BizResourceFactory_4", "tmc-cfm-common");
        }
        // Each call builds a new anonymous instance that captures the chosen label.
        return new AbstractBizResource() {
            @Override
            protected String getContractName() {
                return name;
            }
        };
    }
}
