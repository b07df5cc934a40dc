/*
 * Builds query filters that limit a base-data entity to the records an organization may use under
 * the platform's control strategy. Each method only fixes the entity name and hands it to the
 * platform service with the org id.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 基础资料（按控制策略）在组织下可用的数据
 */
public class ImcBaseDataHelper {

    /**
     * 组织可用的合并规则
     */
    public static QFilter getMergeRuleFilter(long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bdm_merge_rule_strategy", orgId);
    }

    /**
     * 组织可用的操作员
     */
    public static QFilter getOperatorFilter(long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bdm_operator_info", orgId);
    }

    /**
     * 组织可用的开票项
     */
    public static QFilter getGoodsInfoFilter(long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bdm_goods_info", orgId);
    }

    /**
     * 组织可用的发票抬头
     * @param org 组织（对象或 id）
     */
    public static QFilter getInvTitleFilter(Object org) {
        // The org argument goes through DynamicObjectUtil to get the long id that the service
        // needs, so callers can pass whichever form they hold.
        return BaseDataServiceHelper.getBaseDataFilter("bdm_invice_title_strate",
                DynamicObjectUtil.getDynamicObjectLongValue(org));
    }
}
