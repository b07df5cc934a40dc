/*
 * Exercises the drawer strategy list and detail forms through Host: creating, saving, re-editing
 * and listing strategies, the save-time field checks, and the list's repair and selection rules.
 * Before each test, data() clears Store and permissions and stores a root org with id 1, two child
 * orgs A01 and B01, and a user with id 2, all written through QrCodePluginTest.save. detail and
 * fill open and populate a detail form. stored reads a saved strategy back by number, so
 * assertions check what was persisted rather than what the form holds.
 */
package kd.imc.bdm.formplugin.issuesetting;

import static kd.imc.bdm.formplugin.issuesetting.QrCodePluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.host.FormView;
import stub.host.Host;
import stub.host.Permissions;
import stub.host.Store;

class DrawerStrategyPluginTest {

    /**
     * Child orgs of the root, rebuilt before every test so each test gets fresh primary keys.
     */
    private DynamicObject orgA;
    private DynamicObject orgB;

    @BeforeEach
    void data() {
        // Clearing the store and resetting permissions first keeps each test free of records or
        // denials left by another.
        Store.clear();
        Permissions.reset();
        // The root gets the explicit id 1 so the two children can name it as parent with that
        // literal.
        save("bdm_org", "id", 1L, "number", "ROOT", "name", "集团");
        orgA = save("bdm_org", "number", "A01", "name", "华东公司", "parent", 1L);
        orgB = save("bdm_org", "number", "B01", "name", "华南公司", "parent", 1L);
        // User id 2 is the appointed drawer in newEditAndPriorityClash, and its name is what the
        // saved drawer field must hold.
        save("bos_user", "id", 2L, "number", "u2", "name", "李四");
    }

    /**
     * Opens a new detail form and fills it; the given orgs become the strategy's applicable
     * organizations.
     */
    private static FormView detail(String number, String name, int priority, DynamicObject... orgs) {
        return fill(Host.open("bdm_strategy_detail"), number, name, priority, orgs);
    }

    /**
     * Sets every field a valid save needs. A null number is skipped so the form keeps the number
     * it generated. The three strategy combos are all set to "0", so tests that need another
     * choice override them afterwards.
     */
    private static FormView fill(FormView view, String number, String name, int priority, DynamicObject... orgs) {
        if (number != null) {
            Host.setValue(view, "number", number);
        }
        Host.setValue(view, "name", name);
        Host.setValue(view, "orgs", List.of(orgs));
        Host.setValue(view, "priority", priority);
        Host.setValue(view, "drawerstrategy", "0");
        Host.setValue(view, "payee", "0");
        Host.setValue(view, "reviewer", "0");
        return view;
    }

    /**
     * Returns the first stored strategy with the given number, or null when none matches, which is
     * how a refused save is asserted.
     */
    private static DynamicObject stored(String number) {
        return Store.loadAll("bdm_drawer_strategy").stream().filter(s -> number.equals(s.getString("number")))
                .findFirst().orElse(null);
    }

    @Test
    void newEditAndPriorityClash() {
        FormView list = Host.open("bdm_drawer_strategy_list");
        Host.itemClick(list, "toolbarap", "new");
        // The new button opens the detail form as the first form shown from the list.
        FormView view = list.formsShown().get(0);
        String number = (String) view.getModel().getValue("number");
        // A new strategy starts with a generated number made of "No" and 14 digits.
        assertTrue(number.matches("No\\d{14}"));
        // A null number keeps the generated one, which is later used to find the saved record.
        fill(view, null, "华东开票", 1, orgA, orgB);
        Host.setValue(view, "drawerstrategy", "1");
        Host.setValue(view, "appointdrawer", 2L);
        Host.setValue(view, "payee", "2");
        Host.setValue(view, "payeeedit", "王五");
        // A filter row on buyername is put into the filter grid so the save can be checked to
        // persist it in filter_tag.
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("buyername", "like", "%甲%"));
        view.<FilterGrid>getControl("filtercontrol").SetValue(condition);
        Host.itemClick(view, "toolbarap", "save");
        assertEquals("success:保存成功", view.lastShown());

        DynamicObject saved = stored(number);
        // The three combo choices are stored comma-joined in the order drawer, payee, reviewer:
        // drawer "1", payee "2" and reviewer left at "0" give "1,2,0".
        assertEquals("1,2,0", saved.getString("drawerstrategy"));
        assertEquals("李四", saved.getString("drawer"));
        assertEquals(2L, saved.getDynamicObject("DRAWERID").getPkValue());
        assertEquals("王五", saved.getString("payee"));
        // One item row is stored per applicable org, two here.
        assertEquals(2, saved.getDynamicObjectCollection("item").size());
        assertTrue(saved.getString("filter_tag").contains("buyername"));

        // A second strategy for orgB with the same priority 1 must be refused while orgB still
        // belongs to the first one.
        FormView clash = detail("No2", "华南开票", 1, orgB);
        Host.itemClick(clash, "toolbarap", "save");
        assertEquals("error:组织华南公司已经存在优先级为1的开票人策略", clash.lastShown());
        assertNull(stored("No2"));

        // Opening the saved row through its name link adds a second form shown from the list.
        Host.hyperLink(list, "name", saved.getPkValue());
        FormView edit = list.formsShown().get(1);
        assertEquals(Boolean.FALSE, edit.isEnabled("number"), "an edit keeps its checked number");
        assertEquals("1", edit.getModel().getValue("drawerstrategy"));
        assertEquals("buyername", edit.<FilterGrid>getControl("filtercontrol").getFilterGridState()
                .getFilterCondition().getFilterRow().get(0).getFieldName());
        // Narrowing the first strategy to orgA frees orgB; the save updates the existing record
        // instead of adding one.
        Host.setValue(edit, "orgs", List.of(orgA));
        Host.itemClick(edit, "toolbarap", "save");
        assertEquals(1, Store.loadAll("bdm_drawer_strategy").size());
        assertEquals(List.of(orgA.getPkValue()), stored(number).getDynamicObjectCollection("item").stream()
                .map(i -> i.getDynamicObject("useorg").getPkValue()).toList());
        // The earlier refused save now succeeds because priority 1 is no longer taken for orgB.
        Host.itemClick(clash, "toolbarap", "save");
        assertEquals("success:保存成功", clash.lastShown());

        Host.itemClick(edit, "toolbarap", "exit");
        assertEquals(2, list.listRows().size());
    }

    @Test
    void saveChecks() {
        // LinkedHashMap keeps the cases in order; each maps an expected message prefix to
        // field/value pairs that break one rule on an otherwise valid form.
        Map<String, Object[]> cases = new java.util.LinkedHashMap<>();
        cases.put("tip:策略名称必填", new Object[] {"name", ""});
        // Priority must be an integer from 0 to 9, so 10 is the first value refused.
        cases.put("tip:优先级必须为0到9之间的整数", new Object[] {"priority", 10});
        cases.put("tip:指定开票人必填", new Object[] {"drawerstrategy", "1"});
        cases.put("tip:手工录入开票人长度不能超过50",
                new Object[] {"drawerstrategy", "2", "draweredit", "开".repeat(26)});
        cases.put("tip:手工录入收款人长度不能超过20",
                new Object[] {"payee", "2", "payeeedit", "收".repeat(11)});
        cases.put("tip:指定复核人必填", new Object[] {"reviewer", "1"});
        cases.put("tip:适用组织必填", new Object[] {"orgs", List.of()});
        cases.forEach((message, values) -> {
            // Each case starts from its own valid form, so only the listed values make it invalid.
            FormView view = detail(null, "策略", 3, orgA);
            for (int i = 0; i < values.length; i += 2) {
                Host.setValue(view, (String) values[i], values[i + 1]);
            }
            Host.itemClick(view, "toolbarap", "save");
            assertTrue(view.lastShown().startsWith(message), message);
        });
        // No refused form may leave a record behind.
        assertTrue(Store.loadAll("bdm_drawer_strategy").isEmpty());

        // A repeated number is refused even with a different priority and org.
        Host.itemClick(detail("No1", "策略", 9, orgA), "toolbarap", "save");
        FormView same = detail("No1", "策略", 8, orgB);
        Host.itemClick(same, "toolbarap", "save");
        assertEquals("tip:当前方案编码已存在。", same.lastShown());
    }

    @Test
    void listRepairsFiltersAndChecksTheSelection() {
        // A record with only orgid and no item rows, which the list is expected to repair when it
        // opens.
        save("bdm_drawer_strategy", "number", "old", "name", "无分录", "orgid", orgA.getPkValue());
        DynamicObject other = save("bdm_org", "number", "X", "name", "外部");
        // A strategy whose only org has no parent, used to check that the list leaves it out.
        DynamicObject foreign = save("bdm_drawer_strategy", "number", "foreign", "orgid", other.getPkValue());
        foreign.getDynamicObjectCollection("item").addNew().set("useorg", other);
        Store.save(foreign);
        FormView list = Host.open("bdm_drawer_strategy_list");
        // Opening the list gives the old record a generated number and an item row for the org
        // taken from its orgid.
        DynamicObject repaired = stored(list.listRows().get(0).getString("number"));
        assertTrue(repaired.getString("number").matches("No\\d{14}"));
        assertEquals(orgA.getPkValue(), repaired.getDynamicObjectCollection("item").get(0).getDynamicObject("useorg").getPkValue());
        assertEquals(1, list.listRows().size());

        // Edit with no row selected throws.
        assertThrows(KDBizException.class, () -> Host.itemClick(list, "toolbarap", "edit"));
        list.select(repaired.getPkValue(), foreign.getPkValue());
        // Two selected rows are refused too, with a message that only one row can be edited at a
        // time.
        KDBizException two = assertThrows(KDBizException.class, () -> Host.itemClick(list, "toolbarap", "edit"));
        assertEquals("一次只能选择一条数据进行编辑!", two.getMessage());
        // With item_delete denied, delete throws instead of removing rows.
        Permissions.deny("bdm_drawer_strategy", "item_delete");
        assertThrows(KDBizException.class, () -> Host.itemClick(list, "toolbarap", "delete"));
    }
}
