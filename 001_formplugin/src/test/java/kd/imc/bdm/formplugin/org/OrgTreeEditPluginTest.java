/*
 * Tests the organisation tree editor form by opening it through Host and driving it with node
 * checks, button clicks, searches, drags and confirmation answers. The tests then compare the
 * parents shown in the two tree controls with the parents stored in Store. A move changes only the
 * displayed trees. Stored parents change only after submit is confirmed with Yes. A No answer, a
 * denied permission or an unchanged tree leaves the stored hierarchy as it was.
 */
package kd.imc.bdm.formplugin.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.host.FormView;
import stub.host.Host;
import stub.host.Permissions;
import stub.host.Store;

class OrgTreeEditPluginTest {

    /**
     * Ids of the five orgs built in setUp: a and b are roots, a1 sits under a, a1x under a1, and c
     * under b.
     */
    private String a;
    private String a1;
    private String a1x;
    private String b;
    private String c;

    @BeforeEach
    void setUp() {
        // Store and Permissions are cleared first so ids and the permission denial from one test
        // do not carry into the next.
        Store.clear();
        Permissions.reset();
        // Each parent is created before its children because org() needs the parent's id to link
        // to.
        a = org("01", "华东", null);
        b = org("02", "华南", null);
        a1 = org("03", "杭州", a);
        a1x = org("04", "西湖", a1);
        c = org("05", "深圳", b);
    }

    /**
     * The parent id string goes through Long.valueOf, so it must be numeric or null; the new org's
     * id is read back after Store.save and returned as a string.
     */
    private static String org(String number, String name, String parent) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bdm_org");
        org.set("number", number);
        org.set("name", name);
        org.set("parent", parent == null ? null : Long.valueOf(parent));
        Store.save(org);
        return org.getString("id");
    }

    /**
     * Reads the stored parent rather than the tree display, so it shows only what a confirmed
     * submit wrote; it returns null for a root.
     */
    private static String parentOf(String id) {
        DynamicObject parent = Store.load("bdm_org", id).getDynamicObject("parent");
        return parent == null ? null : parent.getString("id");
    }

    /**
     * Looks the node up under the tree's root, searching down to MAX_LEVEL levels; its parentid is
     * the parent the tree currently displays.
     */
    private static TreeNode shown(FormView view, String tree, String id) {
        return ((TreeView) view.getControl(tree)).getRoot().getTreeNode(id, OrgTreeEditPlugin.MAX_LEVEL);
    }

    /**
     * Checks one node in each tree and clicks btn_go, which moves the left node under the right
     * node in the display.
     */
    private static void move(FormView view, String leftId, String rightId) {
        Host.checkNode(view, "left_tree", leftId, true);
        Host.checkNode(view, "right_tree", rightId, true);
        Host.click(view, "btn_go");
    }

    @Test
    void moveResetMoveAgainAndSubmit() {
        FormView view = Host.open("bdm_org_tree_edit");
        assertEquals(a, shown(view, "left_tree", a1).getParentid());
        move(view, a1, b);
        assertEquals(b, shown(view, "right_tree", a1).getParentid());
        // The move shows in both trees, and a1x still hangs under a1, so the moved node carries
        // its subtree.
        assertEquals(b, shown(view, "left_tree", a1).getParentid());
        assertEquals(a1, shown(view, "right_tree", a1x).getParentid());

        // Reset restores the stored hierarchy in the display and clears the right tree's checks.
        Host.click(view, "btn_reset");
        assertEquals(a, shown(view, "right_tree", a1).getParentid());
        assertTrue(((TreeView) view.getControl("right_tree")).getTreeState().getCheckedNodeIds().isEmpty());

        move(view, a1, c);
        Host.click(view, "btn_submit");
        // Submit only opens the confirmation box; the stored parent stays a until Yes is answered.
        assertEquals("confirm:" + OrgTreeEditPlugin.CONFIRM_MSG, view.lastShown());
        assertEquals(a, parentOf(a1));
        Host.confirm(view, MessageBoxResult.Yes);
        assertEquals(c, parentOf(a1));
        // Confirming also rewrites the stored parentname to the new parent's name; a1x and c keep
        // their parents.
        assertEquals("深圳", Store.load("bdm_org", a1).getString("parentname"));
        assertEquals(a1, parentOf(a1x));
        assertEquals(b, parentOf(c));
        assertTrue(view.isClosed());
    }

    @Test
    void checkedParentCarriesItsChildrenSearchAndDrag() {
        FormView view = Host.open("bdm_org_tree_edit");
        // Checking a parent cascades the check down to every descendant, including the grandchild
        // a1x.
        Host.checkNode(view, "left_tree", a, true);
        assertTrue(((TreeView) view.getControl("left_tree")).getTreeState().getCheckedNodeIds().contains(a1x));
        Host.checkNode(view, "right_tree", b, true);
        Host.click(view, "btn_go");
        assertEquals(b, shown(view, "right_tree", a).getParentid());
        // Even with its children checked, a moves under b as one subtree, and a1 stays under a
        // rather than being moved separately.
        assertEquals(a, shown(view, "right_tree", a1).getParentid());

        Host.search(view, "right_search", "深圳");
        assertEquals(c, ((TreeView) view.getControl("right_tree")).getTreeState().getFocusNodeId());
        Host.search(view, "left_search", "北京");
        assertEquals("tip:未找到组织[北京]", view.lastShown());
        // A drag in the right tree counts as a change, and the later confirmed submit saves it
        // together with the earlier move.
        Host.dragNode(view, "right_tree", a1x, c);
        Host.click(view, "btn_submit");
        Host.confirm(view, MessageBoxResult.Yes);
        assertEquals(b, parentOf(a));
        assertEquals(a, parentOf(a1));
        assertEquals(c, parentOf(a1x));
    }

    @Test
    void refusals() {
        FormView view = Host.open("bdm_org_tree_edit");
        Host.checkNode(view, "left_tree", a1, true);
        Host.click(view, "btn_go");
        assertEquals("tip:请选择中一个右节点添加", view.lastShown());
        Host.checkNode(view, "right_tree", b, true);
        Host.checkNode(view, "right_tree", c, true);
        Host.click(view, "btn_go");
        assertEquals("tip:只能选中一个右节点添加", view.lastShown());
        Host.checkNode(view, "right_tree", b, false);
        Host.checkNode(view, "right_tree", c, false);
        Host.checkNode(view, "right_tree", a1, true);
        // Choosing a1 as both source and target throws instead of showing a tip.
        assertEquals("相同位置不能操作", assertThrows(KDBizException.class, () -> Host.click(view, "btn_go")).getMessage());

        // A freshly opened form with no moves skips the confirmation, returns NOT_CHANGE and
        // closes.
        FormView unchanged = Host.open("bdm_org_tree_edit");
        Host.click(unchanged, "btn_submit");
        assertEquals("tip:组织架构没有变更", unchanged.lastShown());
        assertEquals(OrgTreeEditPlugin.NOT_CHANGE, unchanged.returnData());
        assertTrue(unchanged.isClosed());
    }

    @Test
    void confirmNeedsPermissionAndAnswerYes() {
        FormView view = Host.open("bdm_org_tree_edit");
        move(view, a1, b);
        Host.click(view, "btn_submit");
        Host.confirm(view, MessageBoxResult.No);
        assertEquals(a, parentOf(a1));
        // With the permission denied, both Yes and reset throw, the stored parent is untouched and
        // no return data is set.
        Permissions.deny("bdm_org_tree_edit", "bdm_import_org");
        assertThrows(KDBizException.class, () -> Host.confirm(view, MessageBoxResult.Yes));
        assertThrows(KDBizException.class, () -> Host.click(view, "btn_reset"));
        assertEquals(a, parentOf(a1));
        assertNull(view.returnData());
    }
}
