/*
 * Business confirmation for financing bills, using creditorg as the confirming org field and the
 * CFM data source.
 */
package kd.tmc.cfm.formplugin.confirm;

import kd.tmc.cfm.common.enums.DataSourceEnum;

/**
 * 融资业务确认：待贷款组织确认的融资单据
 */
public class CfmBusinessConfirmInitPlugin extends BusinessConfirmInitPlugin {

    @Override
    public String getOrgInfo() {
        return "creditorg";
    }

    @Override
    public String getDataSource() {
        return DataSourceEnum.CFM.getValue();
    }
}
