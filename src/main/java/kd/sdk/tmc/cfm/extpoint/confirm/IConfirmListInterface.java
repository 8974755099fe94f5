package kd.sdk.tmc.cfm.extpoint.confirm;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务确认列表扩展点：追加列表列并改写每行数据
 */
public interface IConfirmListInterface {

    /**
     * 追加在固定列之后的列表字段
     */
    String[] columnsName(String dataSource);

    /**
     * 单据对应的行数据（按固定列及追加列的顺序），返回 null 表示不改写
     */
    Object[] resultObject(String dataSource, DynamicObject bill, Object[] row);
}
