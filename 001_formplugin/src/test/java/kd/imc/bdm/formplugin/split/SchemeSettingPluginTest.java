/*
 * Tests the split-scheme forms: the split-rule list, the scheme list and the scheme add and edit
 * form. data() seeds root org 1 with child org 2, a default split rule with id 1 under org 2 and a
 * blank control strategy, rule R01 under org 1, and merge rule M01 under org 1. fill() gives an
 * add form values that pass every save check. Each check case then changes one value to trigger
 * one message. Several tests open the split-rule list first so its one-time repair has run before
 * schemes are handled.
 */
package kd.imc.bdm.formplugin.split;

import static kd.imc.bdm.formplugin.issuesetting.QrCodePluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.servicehelper.log.LogServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.host.FormView;
import stub.host.Host;
import stub.host.Permissions;
import stub.host.Store;

class SchemeSettingPluginTest {

    /**
     * Merge rule M01 from data(), which fill() picks through the F7 lookup.
     */
    private DynamicObject mergeRule;

    @BeforeEach
    void data() {
        Store.clear();
        Permissions.reset();
        save("bdm_org", "id", 1L, "number", "ROOT", "name", "集团");
        save("bdm_org", "id", 2L, "number", "A01", "name", "华东公司", "parent", 1L);
        save("bdm_inv_split_rule_strate", "id", 1L, "number", "DEF", "name", "默认规则", "org", 2L, "createorg", 2L,
                "ctrlstrategy", " ");
        save("bdm_inv_split_rule_strate", "number", "R01", "name", "按税率拆分", "org", 1L, "createorg", 1L,
                "ctrlstrategy", " ");
        mergeRule = save("bdm_merge_rule_strategy", "number", "M01", "name", "同价合并", "createorg", 1L, "ctrlstrategy", "7");
    }

    /**
     * Leaves the form ready to save: name, split rule, merge rule, priority, enabled status and
     * one filter row.
     */
    private void fill(FormView view, String name) {
        Host.setValue(view, "name", name);
        // Split rule combo values are the org number and rule number joined by an underscore, e.g.
        // A01_DEF for rule DEF under A01.
        Host.setValue(view, "splitrule", "ROOT_R01");
        Host.f7(view, "mergerule", -1, mergeRule.getPkValue());
        Host.setValue(view, "priority", "1");
        Host.setValue(view, "statusbox", true);
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("billno", "like", "%A%"));
        view.<FilterGrid>getControl("filtercontrol").SetValue(condition);
    }

    @Test
    void filterF7OffersTheMergeRulesOfTheOrg() {
        // M02 belongs to org 2, so the filter F7 for mergerule.number must leave it out and return
        // only M01.
        save("bdm_merge_rule_strategy", "number", "M02", "name", "他组织规则", "createorg", 2L, "ctrlstrategy", "7");
        assertEquals(List.of(mergeRule.getPkValue()), Host.filterF7(Host.open("bdm_scheme_add"), "filtercontrol", "mergerule.number"));
    }

    @Test
    void splitRuleListRepairsOnceAndGuardsTheDefaultRule() {
        // Opening the list repairs the default rule: createorg moves to org 1, ctrlstrategy
        // becomes "5", and the split_rule/update config flag is set to "1".
        FormView list = Host.open("bdm_inv_split_rule_list");
        DynamicObject def = Store.load("bdm_inv_split_rule_strate", 1L);
        assertEquals(1L, def.getDynamicObject("createorg").getPkValue());
        assertEquals("5", def.getString("ctrlstrategy"));
        assertEquals("1", kd.imc.bdm.common.util.ImcConfigUtil.getValue("split_rule", "update"));
        DynamicObject added = save("bdm_inv_split_rule_strate", "number", "R02", "name", "新规则", "ctrlstrategy", " ");
        Host.open("bdm_inv_split_rule_list");
        // A rule added afterwards keeps its blank ctrlstrategy after the list is reopened, so the
        // repair ran only once.
        assertEquals(" ", Store.load("bdm_inv_split_rule_strate", added.getPkValue()).getString("ctrlstrategy"));

        list.select(added.getPkValue(), 1L);
        // A selection that includes the default rule (id 1) makes bdctrlchange throw; selecting
        // only the new rule passes.
        assertThrows(KDBizException.class, () -> Host.itemClick(list, "toolbarap", "bdctrlchange"));
        list.select(added.getPkValue());
        Host.itemClick(list, "toolbarap", "bdctrlchange");
    }

    @Test
    void threeSchemesThenTheLimit() {
        Host.open("bdm_inv_split_rule_list");
        FormView list = Host.open("bdm_scheme_list");
        for (int i = 0; i < 3; i++) {
            Host.itemClick(list, "toolbarap", "btn_add");
            FormView add = list.formsShown().get(i);
            // Numbers count up from CH_02: i = 0 gives CH_02, 1 gives CH_03, 2 gives CH_04.
            assertEquals("CH_0" + (i + 2), add.getModel().getValue("number"));
            fill(add, "方案" + i);
            Host.itemClick(add, "toolbarap", "btn_save");
            assertTrue(add.isClosed());
            assertEquals("success:保存成功。", list.lastShown());
        }
        assertEquals(List.of("A01_DEF", "ROOT_R01"), list.formsShown().get(0).<ComboEdit>getControl("splitrule")
                .getComboItems().stream().map(c -> c.getValue()).toList());
        assertEquals(3, list.listRows().size());
        DynamicObject scheme = list.listRows().get(0);
        assertEquals(1L, scheme.getDynamicObject("org").getPkValue());
        assertEquals("按税率拆分", scheme.getString("splitrulename"));
        // The text priority "1" is stored as the integer priority2, and the filter is saved as
        // text holding the field name.
        assertEquals(1, scheme.getInt("priority2"));
        assertTrue(scheme.getString("filter_tag").contains("billno"));

        // Three saved schemes plus these seven make ten for org 1, so btn_add shows the limit tip
        // and opens no form.
        for (int i = 0; i < 7; i++) {
            save("bdm_scheme_setting", "number", "X" + i, "org", 1L);
        }
        Host.itemClick(list, "toolbarap", "btn_add");
        assertEquals("tip:最多允许10个自定义方案。", list.lastShown());
        assertEquals(3, list.formsShown().size());
        // The next number is the largest numeric suffix plus one: with CH_100 present it is
        // CH_101, CH_01 does not lower it, and CH_AB is skipped as non-numeric.
        save("bdm_scheme_setting", "number", "CH_01", "org", 1L);
        save("bdm_scheme_setting", "number", "CH_100", "org", 1L);
        // Opening the add form directly is not blocked by the ten-scheme limit, which is checked
        // on the list's btn_add.
        assertEquals("CH_101", Host.open("bdm_scheme_add").getModel().getValue("number"));
        save("bdm_scheme_setting", "number", "CH_AB", "org", 1L);
        assertEquals("CH_101", Host.open("bdm_scheme_add").getModel().getValue("number"));
        Permissions.deny("bdm_scheme_setting", "item_new");
        assertThrows(KDBizException.class, () -> Host.itemClick(list, "toolbarap", "btn_add"));
    }

    @Test
    void saveChecks() {
        Host.open("bdm_inv_split_rule_list");
        Map<String, Object[]> cases = new java.util.LinkedHashMap<>();
        cases.put("方案名称不能为空", new Object[] {"name", ""});
        // Eleven characters already produce the length message.
        cases.put("方案名称长度不能超过20", new Object[] {"name", "名".repeat(11)});
        cases.put("请选择拆分规则", new Object[] {"splitrule", ""});
        cases.put("请选择合并规则", new Object[] {"mergerule", null});
        cases.put("优先级不能为空", new Object[] {"priority", ""});
        // The empty case has no field to change; it clears the filter condition instead.
        cases.put("至少设置一条过滤条件", new Object[] {});
        cases.forEach((message, values) -> {
            FormView add = Host.open("bdm_scheme_add");
            fill(add, "方案");
            for (int i = 0; i < values.length; i += 2) {
                Host.setValue(add, (String) values[i], values[i + 1]);
            }
            if (values.length == 0) {
                add.<FilterGrid>getControl("filtercontrol").SetValue(new FilterCondition());
            }
            Host.itemClick(add, "toolbarap", "btn_save");
            assertTrue(add.lastShown().startsWith("tip:") && add.lastShown().contains(message), message);
        });
        // Setting these fields to null gives the same tips as empty values; String.valueOf keeps a
        // missing message from throwing before the assertion reports the key.
        Map.of("number", "方案编码不能为空", "name", "方案名称不能为空", "splitrule", "请选择拆分规则").forEach((key, message) -> {
            FormView add = Host.open("bdm_scheme_add");
            fill(add, "方案");
            Host.setValue(add, key, null);
            Host.itemClick(add, "toolbarap", "btn_save");
            assertTrue(String.valueOf(add.lastShown()).startsWith("tip:") && add.lastShown().contains(message), key);
        });
        // CH_02 is taken by a scheme of org 2, yet typing it into a new scheme still gives the
        // duplicate-number tip, so only two schemes remain.
        save("bdm_scheme_setting", "number", "CH_02", "org", 2L);
        FormView add = Host.open("bdm_scheme_add");
        fill(add, "方案");
        Host.itemClick(add, "toolbarap", "btn_save");
        assertTrue(add.isClosed());
        FormView again = Host.open("bdm_scheme_add");
        fill(again, "方案");
        Host.setValue(again, "number", "CH_02");
        Host.itemClick(again, "toolbarap", "btn_save");
        assertEquals("tip:当前方案编码已存在。", again.lastShown());
        assertEquals(2, Store.loadAll("bdm_scheme_setting").size());
    }

    @Test
    void editLoadsSavesAndLogsTheChange() {
        Host.open("bdm_inv_split_rule_list");
        FormView list = Host.open("bdm_scheme_list");
        FormView add = Host.open("bdm_scheme_add");
        fill(add, "旧名称");
        Host.itemClick(add, "toolbarap", "btn_save");
        DynamicObject scheme = Store.loadAll("bdm_scheme_setting").get(0);

        // Clicking the name hyperlink opens the same form captioned for editing.
        Host.hyperLink(list, "name", scheme.getPkValue());
        assertEquals("修改方案", list.parametersShown().get(0).getCaption());

        FormView edit = list.formsShown().get(0);
        assertEquals("旧名称", edit.getModel().getValue("name"));
        assertEquals("1", edit.getModel().getValue("priority"));
        assertEquals("billno", edit.<FilterGrid>getControl("filtercontrol").getFilterGridState().getFilterCondition()
                .getFilterRow().get(0).getFieldName());
        Host.setValue(edit, "name", "新名称");
        Host.setValue(edit, "priority", "3");
        Host.itemClick(edit, "toolbarap", "btn_save");
        DynamicObject saved = Store.load("bdm_scheme_setting", scheme.getPkValue());
        assertEquals("新名称", saved.getString("name"));
        assertEquals(3, saved.getInt("priority2"));
        String log = LogServiceHelper.logs().get(LogServiceHelper.logs().size() - 1).getOpDescription();
        // The log names the org and number and lists only changed fields as old->new; the
        // unchanged number is left out.
        assertTrue(log.startsWith("组织[集团]，编码[CH_02]修改：[") && log.contains("name[旧名称->新名称]")
                && log.contains("priority2[1->3]") && !log.contains("number["), log);

        // Id 1000000 with number DEFAULT opens read-only: VIEW status, save hidden, and "-1" as
        // the first datasource option.
        save("bdm_scheme_setting", "id", 1000000L, "number", "DEFAULT", "name", "默认方案", "status", "0");
        FormView def = Host.open("bdm_scheme_add", Map.of("id", 1000000L));
        assertEquals(OperationStatus.VIEW, def.getStatus());
        assertEquals(Boolean.FALSE, def.isVisible("btn_save"));
        assertEquals("-1", def.<ComboEdit>getControl("datasource").getComboItems().get(0).getValue());
    }
}
