/*
 * Swaps in ContractListDataProvider, built on the list control that raised the event, so the
 * contract list's rows come from it.
 */
package kd.tmc.cfm.formplugin.contractbill;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 合同列表的利率列（最新利率、综合成本率），由 ContractListDataProvider 计算
 */
public class ContractRateList extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ContractListDataProvider((BillList) args.getSource()));
    }
}
