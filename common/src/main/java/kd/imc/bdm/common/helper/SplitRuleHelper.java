/*
 * Looks up invoice split rules that an organization may use under the base-data control strategy.
 * One path fills a drop-down for the current org; the other fetches a single rule by code for a
 * given org and throws a business exception when that rule is not usable. Both paths apply the
 * same org filter on the split rule entity.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 拆分规则
 */
public class SplitRuleHelper {

    private static final String SPLIT_RULE = "bdm_inv_split_rule_strate";

    private SplitRuleHelper() {
    }

    /**
     * 以当前组织可用的拆分规则填充下拉框：显示规则名称，值为规则编码
     */
    public static void bindSplitRuleByOrg(AbstractFormPlugin plugin, String comboKey) {
        // Only number and name are loaded, sorted by number, so the drop-down lists the rules in
        // code order.
        DynamicObject[] rules = BusinessDataServiceHelper.load(SPLIT_RULE, "number,name",
                new QFilter[] { getOrgFilter(RequestContext.get().getOrgId()) }, "number");
        List<ComboItem> items = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            // The item value is the rule code, which is what getRuleByCode accepts back; no rules
            // gives an empty drop-down.
            items.add(new ComboItem(new LocaleString(rule.getString("name")), rule.getString("number")));
        }
        // comboKey must name a combo field on the form; a control of another type fails the cast
        // here.
        ComboEdit comboEdit = plugin.getControl(comboKey);
        comboEdit.setComboItems(items);
    }

    /**
     * 组织可用的、编码为 code 的拆分规则
     * @throws KDBizException 没有这样的规则（如已删除或不再分配给该组织）
     */
    public static DynamicObject getRuleByCode(long orgId, String code) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(SPLIT_RULE, "number,name",
                new QFilter[] { getOrgFilter(orgId), new QFilter("number", "=", code) });
        if (rule == null) {
            throw new KDBizException(String.format("拆分规则[%s]不存在或当前组织不可用，请重新选择拆分规则。", code));
        }
        return rule;
    }

    private static QFilter getOrgFilter(long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter(SPLIT_RULE, orgId);
    }
}
