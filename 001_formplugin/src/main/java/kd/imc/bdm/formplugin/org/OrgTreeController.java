/*
 * Static helpers for the org-restructuring page. initTree loads every bdm_org row, hangs the rows
 * under a synthetic "-1" root by their parent, shows the tree and caches it under the control key.
 * getLeftSelectNode picks the checked left-tree nodes that may move under a right-tree node and
 * retargets their parent id. submitClick rebuilds child-to-parent maps from the cached right tree
 * and the cached original tree (OrgTreeEditPlugin.SOURCE_NODE), saves orgs whose parent differs,
 * replaces the original cache and closes the view.
 */
package kd.imc.bdm.formplugin.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.TreeUtils;

/**
 * 描述: 组织架构树：构建、左树选中节点、保存调整后的上级组织
 */
public class OrgTreeController {

    public static final String LEFT_TREE = "left_tree";
    public static final String RIGHT_TREE = "right_tree";
    /**
     * 根节点，其下为没有上级的组织
     */
    public static final String ROOT_ID = "-1";

    /**
     * Not instantiable; every member is static.
     */
    private OrgTreeController() {
    }

    /**
     * 按 bdm_org 的上级组织构建组织树，显示在树控件中并放入页面缓存（键为控件标识）
     */
    public static void initTree(AbstractFormPlugin plugin, String treeKey) {
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "id,name,parent", null, "number");
        TreeNode root = new TreeNode(null, ROOT_ID, "全部组织");
        // LinkedHashMap keeps the number order from the load, so children are attached in that
        // order. The second pass lets a child precede its parent in the load order.
        Map<String, TreeNode> nodes = new LinkedHashMap<>(orgs.length);
        for (DynamicObject org : orgs) {
            DynamicObject parent = org.getDynamicObject("parent");
            nodes.put(org.getString("id"), new TreeNode(parent == null ? ROOT_ID : parent.getString("id"),
                    org.getString("id"), org.getString("name")));
        }
        for (TreeNode node : nodes.values()) {
            // A parent id that is not among the loaded orgs, including ROOT_ID, falls back to the
            // root. For example, org 12 whose parent 7 was not loaded appears at top level.
            nodes.getOrDefault(node.getParentid(), root).addChild(node);
        }
        TreeView treeView = plugin.getControl(treeKey);
        treeView.addNode(root);
        TreeUtils.putCache(plugin.getPageCache(), treeKey, root);
    }

    /**
     * 左树勾选的组织（已勾选上级的下级随上级移动，不单独返回；不能移到自身下级之下的也不返回），上级改为右树节点 rightNodeId
     */
    public static List<TreeNode> getLeftSelectNode(AbstractFormPlugin plugin, String rightNodeId) {
        TreeView leftTreeView = plugin.getControl(LEFT_TREE);
        TreeNode leftRoot = TreeUtils.getCache(plugin.getPageCache(), LEFT_TREE);
        List<TreeNode> checked = new ArrayList<>();
        Set<TreeNode> children = new HashSet<>();
        for (String nodeId : leftTreeView.getTreeState().getCheckedNodeIds()) {
            TreeNode node = leftRoot.getTreeNode(nodeId, OrgTreeEditPlugin.MAX_LEVEL);
            // The synthetic root and ids missing from the cached tree are ignored.
            if (node != null && !ROOT_ID.equals(nodeId)) {
                checked.add(node);
                OrgTreeEditPlugin.findChildren(children, node);
            }
        }
        List<TreeNode> selected = new ArrayList<>(checked.size());
        for (TreeNode node : checked) {
            // True when the target node lies inside this node's subtree without being the node
            // itself; moving the node there would make it its own ancestor.
            boolean aboveTarget = !node.getId().equals(rightNodeId)
                    && node.getTreeNode(rightNodeId, OrgTreeEditPlugin.MAX_LEVEL) != null;
            // A node found in the set collected from any checked node is dropped, so it moves with
            // its ancestor instead of on its own.
            if (!children.contains(node) && !aboveTarget) {
                // Changes the parent id on the cached node instance itself, not on a copy.
                node.setParentid(rightNodeId);
                selected.add(node);
            }
        }
        return selected;
    }

    /**
     * 对比右树与原组织树，保存上级发生变化的组织
     */
    public static void submitClick(AbstractFormPlugin plugin) {
        TreeNode rightRoot = TreeUtils.getCache(plugin.getPageCache(), RIGHT_TREE);
        TreeNode sourceRoot = TreeUtils.getCache(plugin.getPageCache(), OrgTreeEditPlugin.SOURCE_NODE);
        Map<String, TreeNode> newParents = new HashMap<>();
        Map<String, TreeNode> oldParents = new HashMap<>();
        parents(rightRoot, newParents);
        parents(sourceRoot, oldParents);
        List<DynamicObject> changed = new ArrayList<>();
        for (Map.Entry<String, TreeNode> entry : newParents.entrySet()) {
            TreeNode parent = entry.getValue();
            TreeNode oldParent = oldParents.get(entry.getKey());
            // An org absent from the original tree has no old parent and is saved as changed. Orgs
            // missing from the right tree never enter newParents and are not touched.
            if (oldParent == null || !Objects.equals(parent.getId(), oldParent.getId())) {
                DynamicObject org = BusinessDataServiceHelper.loadSingle(entry.getKey(), "bdm_org", "id");
                boolean top = ROOT_ID.equals(parent.getId());
                // Parent ids must parse as Long. Moving an org to the synthetic root stores a null
                // parent and an empty parent name.
                org.set("parent", top ? null : Long.valueOf(parent.getId()));
                org.set("parentname", top ? "" : parent.getText());
                changed.add(org);
            }
        }
        ImcSaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        // The saved structure becomes the new baseline, so a second submit only saves later
        // changes.
        TreeUtils.putCache(plugin.getPageCache(), OrgTreeEditPlugin.SOURCE_NODE, rightRoot);
        plugin.getView().showSuccessNotification("组织架构调整成功");
        plugin.getView().returnDataToParent("refresh");
        plugin.getView().close();
    }

    /**
     * Maps each descendant's id to its direct parent node. The starting node itself gets no entry,
     * so the synthetic root never appears as a key.
     */
    private static void parents(TreeNode node, Map<String, TreeNode> parents) {
        if (node.getChildren() == null) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            parents.put(child.getId(), node);
            parents(child, parents);
        }
    }
}
