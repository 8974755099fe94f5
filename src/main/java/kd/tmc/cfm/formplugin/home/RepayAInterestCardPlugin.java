/*
 * Shows on a home card how many repayment bills and how many interest bills are still in saved or
 * submitted status, and opens the matching list when a count is clicked. The lifecycle follows the
 * loan card. initialize registers the progress listener, and afterCreateNewData starts the bar and
 * calls setPageValue. Every later progress event calls setPageValue again, which runs two
 * independent count queries, one per bill type, each limited by the org permission filter. The
 * list opened from a label filters on the same two statuses, but it is given no org filter.
 */
package kd.tmc.cfm.formplugin.home;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 首页还款与付息卡片
 */
public class RepayAInterestCardPlugin extends AbstractFormPlugin implements ClickListener,ProgresssListener {

    @Override
    public void initialize() {
        super.initialize();
        // Each progress event of this bar reruns both count queries through onProgress.
        ProgressBar bar = this.getControl("progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These are the labels that setRepayNumValue and setInterestNumValue fill, so click can
        // route by the label key.
        this.addClickListeners(new String[]{"repayingnum","payinterestingnum"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ProgressBar bar = this.getControl("progressbarap");
        // Both counts are filled right away, before the first progress event.
        bar.start();
        setPageValue();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcControl = (Control)evt.getSource();
        String key = srcControl.getKey();
        // The repaying label opens repayment bills and the interest label opens interest bills,
        // and any other key is ignored.
        if ("repayingnum".equals(key)){
            this.goRepaymentBillList();
        }else if("payinterestingnum".equals(key)){
            this.goInterestBillList();
        }
    }

    /**
     * Opens cfm_repaymentbill in a new main tab, filtered to saved or submitted status through the
     * "filter" custom parameter.
     */
    private void goRepaymentBillList(){
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("cfm_repaymentbill");
        para.setFormId("bos_list");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.getOpenStyle().setTargetKey("_submaintab_");
        QFilter filter =new QFilter("billstatus","in",new String[]{BillStatusEnum.SAVE.getValue(),BillStatusEnum.SUBMIT.getValue()});
        para.setCustomParam("filter",filter.toSerializedString());
        this.getView().showForm(para);
    }

    /**
     * Same as goRepaymentBillList, but opens cfm_interestbill.
     */
    private void goInterestBillList(){
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("cfm_interestbill");
        para.setFormId("bos_list");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.getOpenStyle().setTargetKey("_submaintab_");
        QFilter filter =new QFilter("billstatus","in",new String[]{BillStatusEnum.SAVE.getValue(),BillStatusEnum.SUBMIT.getValue()});
        para.setCustomParam("filter",filter.toSerializedString());
        this.getView().showForm(para);
    }

    /**
     * The two queries share no state, and each one writes only its own label, so their order does
     * not change the result.
     */
    private void setPageValue() {
        setRepayNumValue();
        setInterestNumValue();
    }

    private void setRepayNumValue() {
        String appId = this.getView().getFormShowParameter().getAppId();
        List<QFilter> filters = new ArrayList<>();
        //过滤当前用户主体权限

        QFilter orgFilter = TmcOrgDataHelper.getAuthMainOrgFilter(appId, "cfm_repaymentbill");
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        //暂存、已提交状态的还款单
        filters.add(new QFilter("billstatus", "in",new String[]{BillStatusEnum.SAVE.getValue(),BillStatusEnum.SUBMIT.getValue()}));


        int repayingnum = 0;
        String selectFields = "billstatus";
        try (DataSet loanDataSet = QueryServiceHelper.queryDataSet("setRepayNumValue()", "cfm_repaymentbill", selectFields, filters.toArray(new QFilter[0]), null)) {
            // Grouping by no fields collapses all matching bills into a total. For example, four
            // matching bills give a row with count 4. The loop keeps the count of the last row,
            // and if no row comes back the value stays 0.
            DataSet loanCountDataSet = loanDataSet.groupBy(new String[0])
                    .count()
                    .finish();
            for (Iterator it = loanCountDataSet.iterator(); it.hasNext(); ) {
                Row row = (Row) it.next();
                repayingnum = row.getInteger("count")==null ? 0 :row.getInteger("count");
            }
            // Only loanDataSet belongs to the try block, so the grouped set is closed explicitly.
            loanCountDataSet.close();
        }

        // The label is set after the query, so it shows 0 when nothing matched.
        Label repayingnumlabel = this.getView().getControl("repayingnum");
        repayingnumlabel.setText(String.valueOf(repayingnum));
    }

    private void setInterestNumValue() {
        String appId = this.getView().getFormShowParameter().getAppId();
        List<QFilter> filters = new ArrayList<>();
        //过滤当前用户主体权限
        QFilter orgFilter = TmcOrgDataHelper.getAuthMainOrgFilter(appId, "cfm_interestbill");
        // Without a permission filter, only the status condition limits the count.
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        //暂存、已提交状态的付息单
        filters.add(new QFilter("billstatus", "in",new String[]{BillStatusEnum.SAVE.getValue(),BillStatusEnum.SUBMIT.getValue()}));


        int payinterestingnum = 0;
        String selectFields = "billstatus";
        try (DataSet loanDataSet = QueryServiceHelper.queryDataSet("setInterestNumValue()", "cfm_interestbill", selectFields, filters.toArray(new QFilter[0]), null)) {
            // As in setRepayNumValue, this is a single total with no grouping keys.
            DataSet loanCountDataSet = loanDataSet.groupBy(new String[0])
                    .count()
                    .finish();
            for (Iterator it = loanCountDataSet.iterator(); it.hasNext(); ) {
                Row row = (Row) it.next();
                // A null count is treated as zero.
                payinterestingnum =  row.getInteger("count")==null ? 0 :row.getInteger("count");
            }
            loanCountDataSet.close();
        }

        // The result is written to the label whose click opens the interest bill list.
        Label payinterestingnumlabel = this.getView().getControl("payinterestingnum");
        payinterestingnumlabel.setText(String.valueOf(payinterestingnum));
    }

    @Override
    public void onProgress(ProgressEvent event) {
        // Both counts are recomputed on every event before progress 10 is reported.
        setPageValue();
        event.setProgress(10);
    }
}
