/*
 * Restricts a bill list to organizations the current user is authorized for. setFilter adds an
 * authorized-organization main filter, but only when no filter on the primary organization field
 * exists yet and the entity either has no main organization or the list is opened for draw
 * selection. filterColumnSetFilter limits the choices in organization filter columns to the user's
 * authorized organizations. Both read the entity name from the "billlistap" list control and the
 * app id from the form show parameters.
 */
package kd.tmc.cfm.formplugin.bill;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 列表主组织权限插件
 *
 */
public class MainOrgPermissionPlugin extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// 已存在主组织过滤时不再处理
		List<QFilter> filters = e.getQFilters();
		// Any existing filter on org.id, or on creditorg.id for "cim_" forms, means the caller
		// already restricts organizations, so nothing is added.
		for (QFilter filter : filters){
			if (filter.getProperty().equals(getPrimaryOrgId())){
				return;
			}
		}
		// 获取当前面板实体的主业务组织设置
		String mainOrg = EntityMetadataCache.getDataEntityType(getDataEntityName()).getMainOrg();
		Map param = getView().getFormShowParameter().getCustomParams();
		if (EmptyUtil.isEmpty(mainOrg) ||
				param.containsKey("bos_call_source_type") && "botp_draw".equals(param.get("bos_call_source_type"))) {
			// 未设置主业务组织或下推选单时，手动加上授权组织过滤
			QFilter filter = initFilterForAuthorizedOrg();
			// The filter is null when the app id is empty, and then the main organization filter
			// is left as it was.
			if (filter != null) {
				e.setMainOrgQFilter(filter);
			}
		}
	}

	private QFilter initFilterForAuthorizedOrg() {
		String appId = this.getView().getFormShowParameter().getAppId();
		QFilter filter = null;
		if (EmptyUtil.isNoEmpty(appId)) {
			filter = TmcOrgDataHelper.getAuthMainOrgFilter(appId, this.getDataEntityName());
		}
		return filter;
	}

	/**
	 * 过滤被授权的组织
	 */
	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		String fieldName = args.getFieldName();
		// Only filter columns on org or creditorg fields are narrowed. A null id list from
		// TmcOrgDataHelper adds no restriction.
		if (fieldName.startsWith("org.") || fieldName.startsWith("creditorg.")) {
			Long userPK = RequestContext.get().getCurrUserId();
			String appId = this.getView().getFormShowParameter().getAppId();
			if (EmptyUtil.isNoEmpty(appId)) {
				List<Long> orgIdList = TmcOrgDataHelper.getNewAuthorizedBankOrgIdList(userPK, appId, getDataEntityName(), getPermissionItem());
				if (orgIdList != null) {
					args.getQFilters().add(new QFilter("id", "in", orgIdList));
				}
			}
		}
	}

	private String getDataEntityName() {
		BillList billList = this.getControl("billlistap");
		return billList.getEntityType().getName();
	}
	
	// cim_ 开头的单据按 creditorg 过滤
	private String getPrimaryOrgId() {
		String formId = CfmBillCommonHelper.getFormIdByShowParameter(this.getView());
		// Forms whose id starts with "cim_" filter by credit organization instead of org.
		if (formId.startsWith("cim_")) {
			return "creditorg.id";
		}
		return "org.id";
	}

	private String getPermissionItem() {
		String permItem = this.getView().getFormShowParameter().getPermissionItemId();
		if (EmptyUtil.isEmpty(permItem)) {
			// This fixed permission item is used when the show parameter supplies none.
			permItem = "47150e89000000ac";
		}
		return permItem;
	}

}
