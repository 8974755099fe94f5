/*
 * Builds a report cell style that paints one field in one row in red to draw the user's attention.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.entity.report.CellStyle;

/**
 * 合同变更申请
 */
public class ContractApplyHelper {

    /**
     * 提示用户关注的单元格样式（红字）
     */
    public static CellStyle buildCellStyle(String fieldKey, int row) {
        CellStyle style = new CellStyle();
        style.setFieldKey(fieldKey);
        style.setRow(row);
        style.setForeColor("#ff0000");
        return style;
    }
}
