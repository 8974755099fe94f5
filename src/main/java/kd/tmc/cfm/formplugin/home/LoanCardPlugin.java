/*
 * Shows how many open loan bills fall under each draw type on a home card, and opens a filtered
 * loan bill list when one of the counts is clicked. afterCreateNewData starts the progress bar and
 * fills the counts once. After that, each progress event from the bar, whose listener is
 * registered in initialize, runs setLoanNumValue again so the labels are refreshed. All three
 * counts come from one grouped query over cfm_loanbill. Clicking a label maps its key to a draw
 * type value, and that value becomes a serialized filter on a list opened in a new main tab.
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
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 首页贷款卡片插件
 */
public class LoanCardPlugin extends AbstractFormPlugin implements ClickListener,ProgresssListener {

    @Override
    public void initialize() {
        super.initialize();
        // Registering here means every progress event of this bar reruns the count query through
        // onProgress.
        ProgressBar bar = this.getControl("progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys are the same labels that setLoanNumValue writes counts into, so click can
        // route by the label key.
        this.addClickListeners(new String[]{"drawingnum","drawednum","partpaymentnum"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ProgressBar bar = this.getControl("progressbarap");
        // The counts are also filled at once, so the card shows numbers before the first progress
        // event arrives.
        bar.start();
        setLoanNumValue();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcControl = (Control)evt.getSource();
        String key = srcControl.getKey();
        // Each label key selects one draw type, and any other key is ignored.
        if ("drawingnum".equals(key)){
            this.goLoanBillList(DrawTypeEnum.DRAWING.getValue());
        }else if("drawednum".equals(key)){
            this.goLoanBillList(DrawTypeEnum.DRAWED.getValue());
        }else if("partpaymentnum".equals(key)){
            this.goLoanBillList(DrawTypeEnum.PARTPAYMENT.getValue());
        }
    }

    /**
     * The draw type arrives as the enum's string value and becomes an equality filter on drawtype,
     * passed to the list under the custom parameter key "filter".
     */
    private void goLoanBillList(String drawType){
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("cfm_loanbill");
        para.setFormId("bos_list");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.getOpenStyle().setTargetKey("_submaintab_");
        QFilter filter =new QFilter("drawtype","=",drawType);
        para.setCustomParam("filter",filter.toSerializedString());
        this.getView().showForm(para);
    }


    private void setLoanNumValue() {
        String appId = this.getView().getFormShowParameter().getAppId();
        List<QFilter> filters = new ArrayList<>();
        //过滤当前用户主体权限
        QFilter orgFilter = TmcOrgDataHelper.getAuthMainOrgFilter(appId, "cfm_loanbill");
        // When no permission filter comes back, the counts cover every loan bill the query can
        // see.
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        //过滤已清结的数据
        QFilter CloseStatusFilter = new QFilter("drawtype","!=",DrawTypeEnum.CLOSEOUT.getValue());
        // Closed-out bills are left out, so the three counts reflect only loans still open.
        filters.add(CloseStatusFilter);
        int drawingnum = 0;
        int drawednum = 0;
        int partpaymentnum = 0;
        String selectFields = "drawtype";
        try (DataSet loanDataSet = QueryServiceHelper.queryDataSet("setLoanNumValue()", "cfm_loanbill", selectFields, filters.toArray(new QFilter[0]), null)) {
            // Grouping by drawtype gives one row per distinct value. For example, rows (drawing,
            // 3) and (drawed, 5) set drawingnum to 3 and drawednum to 5, and partpaymentnum stays
            // 0.
            DataSet loanCountDataSet = loanDataSet.groupBy(new String[]{"drawtype"})
                    .count()
                    .finish();
            for (Iterator it = loanCountDataSet.iterator(); it.hasNext(); ) {
                Row row = (Row) it.next();
                // A null count is treated as zero.
                Integer newCount = row.getInteger("count")==null ? 0 :row.getInteger("count");
                String drawType = row.getString("drawtype");
                if (DrawTypeEnum.isDrawing(drawType)) {
                    drawingnum = newCount;
                } else if (DrawTypeEnum.isDrawed(drawType)){
                    drawednum = newCount;
                }else if(DrawTypeEnum.isPartpayment(drawType)){
                    partpaymentnum = newCount;
                }
            }
            // Only loanDataSet is owned by the try block, so the grouped set is closed here.
            loanCountDataSet.close();
        }

        // The labels are written after the loop, so a draw type with no rows shows 0.
        Label drawingnumlabel = this.getView().getControl("drawingnum");
        drawingnumlabel.setText(String.valueOf(drawingnum));

        Label drawednumLabel = this.getView().getControl("drawednum");
        drawednumLabel.setText(String.valueOf(drawednum));

        Label partpaymentnumLabel = this.getView().getControl("partpaymentnum");
        partpaymentnumLabel.setText(String.valueOf(partpaymentnum));
    }

    @Override
    public void onProgress(ProgressEvent event) {
        setLoanNumValue();
        // Each event reruns the whole query before it reports progress 10.
        event.setProgress(10);
    }
}
