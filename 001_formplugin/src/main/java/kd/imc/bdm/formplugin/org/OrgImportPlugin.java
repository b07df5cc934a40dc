/*
 * Abstract form plugin for reorganizing the org hierarchy with two trees. Organizations are
 * checked in the left tree and dragged in the right tree, and a search box for each tree focuses
 * the first node whose text matches. The tree structures live in the page cache through TreeUtils
 * under the tree control keys. OrgTreeController.initTree must have stored them before any of
 * these events fire. A drag rewrites both cached roots and appends the moved id to a JSON list
 * under MOVE_NODE_ID. The two buttons are routed to the subclass's goClick and submitClick.
 */
package kd.imc.bdm.formplugin.org;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.util.TreeUtils;

/**
 * 描述: 组织架构调整页面基类（左树选组织，右树选目标位置）
 */
public abstract class OrgImportPlugin extends AbstractFormPlugin
        implements TreeNodeCheckListener, TreeNodeDragListener, SearchEnterListener {

    /**
     * These keys are used both to register click listeners and to dispatch in click, so a renamed
     * button must be changed here in one place.
     */
    public static final String BTN_GO = "btn_go";
    public static final String BTN_SUBMIT = "btn_submit";
    public static final String LEFT_SEARCH = "left_search";
    public static final String RIGHT_SEARCH = "right_search";

    @Override
    public void registerListener(EventObject e) {
        // Only the left tree gets check events and only the right tree gets drag events, so the
        // handlers below can assume which tree raised the event.
        TreeView leftTree = this.getControl(OrgTreeController.LEFT_TREE);
        leftTree.addTreeNodeCheckListener(this);
        TreeView rightTree = this.getControl(OrgTreeController.RIGHT_TREE);
        rightTree.addTreeNodeDragListener(this);
        Search leftSearch = this.getControl(LEFT_SEARCH);
        leftSearch.addEnterListener(this);
        Search rightSearch = this.getControl(RIGHT_SEARCH);
        rightSearch.addEnterListener(this);
        this.addClickListeners(BTN_GO, BTN_SUBMIT);
    }

    /**
     * 左树勾选组织时连同其下级一起勾选
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        TreeView leftTree = (TreeView) event.getSource();
        String nodeId = String.valueOf(event.getNodeId());
        // Unchecking clears only this node; descendants checked together with it stay checked.
        if (!Boolean.TRUE.equals(event.getChecked())) {
            leftTree.uncheckNode(nodeId);
            return;
        }
        // The node is looked up in the cached structure, not in the control. The search depth is
        // limited to OrgTreeEditPlugin.MAX_LEVEL, so a node deeper than that yields null and
        // nothing else is checked.
        TreeNode root = TreeUtils.getCache(this.getPageCache(), OrgTreeController.LEFT_TREE);
        TreeNode node = root.getTreeNode(nodeId, OrgTreeEditPlugin.MAX_LEVEL);
        if (node != null) {
            Set<TreeNode> children = new HashSet<>();
            OrgTreeEditPlugin.findChildren(children, node);
            // All collected ids are checked in a single call on the control.
            leftTree.checkNodes(children.stream().map(TreeNode::getId).collect(Collectors.toList()));
        }
    }

    /**
     * 右树拖动组织到新的上级：不能拖到自身或其下级之下；左树随之调整，记录已移动的节点
     */
    @Override
    public void treeNodeDragged(TreeNodeDragEvent event) {
        String nodeId = String.valueOf(event.getNodeId());
        TreeView rightTree = this.getControl(OrgTreeController.RIGHT_TREE);
        TreeView leftTree = this.getControl(OrgTreeController.LEFT_TREE);
        TreeNode rightRoot = TreeUtils.getCache(this.getPageCache(), OrgTreeController.RIGHT_TREE);
        TreeNode leftRoot = TreeUtils.getCache(this.getPageCache(), OrgTreeController.LEFT_TREE);
        TreeNode node = rightRoot.getTreeNode(nodeId, OrgTreeEditPlugin.MAX_LEVEL);
        // The target parent is searched inside the dragged node's own subtree. A hit means the
        // target is the node itself or one of its descendants. updateNode redraws the right tree
        // from the unchanged cached root, which undoes the drag on screen.
        if (node == null || node.getTreeNode(event.getTargetParentId(), OrgTreeEditPlugin.MAX_LEVEL) != null) {
            rightTree.updateNode(rightRoot);
            this.getView().showTipNotification("不能移动到自身或下级组织", CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        // The node is detached before it is attached to the target. The target was shown above to
        // lie outside the node's subtree, so it can still be found after the delete.
        rightRoot.deleteChildNode(nodeId);
        rightRoot.getTreeNode(event.getTargetParentId(), OrgTreeEditPlugin.MAX_LEVEL).addChild(node);
        // The left tree mirrors the move. Its node is fetched before its delete so the same
        // subtree can be re-attached under the target and redrawn in the control.
        TreeNode leftNode = leftRoot.getTreeNode(nodeId, OrgTreeEditPlugin.MAX_LEVEL);
        leftRoot.deleteChildNode(nodeId);
        leftRoot.getTreeNode(event.getTargetParentId(), OrgTreeEditPlugin.MAX_LEVEL).addChild(leftNode);
        leftTree.deleteNode(nodeId);
        leftTree.addNode(leftNode);
        // Both roots are written back so that later events and the submit see the moved structure.
        // The moved subtree is also cached under MOVE_RIGHT_TREE followed by its id.
        TreeUtils.putCache(this.getPageCache(), OrgTreeController.RIGHT_TREE, rightRoot);
        TreeUtils.putCache(this.getPageCache(), OrgTreeController.LEFT_TREE, leftRoot);
        TreeUtils.putCache(this.getPageCache(), OrgTreeEditPlugin.MOVE_RIGHT_TREE.concat(nodeId), node);
        String idsStr = this.getPageCache().get(OrgTreeEditPlugin.MOVE_NODE_ID);
        // Ids accumulate across drags. Dragging 101 and then 205 stores ["101","205"], and
        // dragging 101 again appends a second "101".
        List<String> moveNodeIds = StringUtils.isBlank(idsStr) ? new ArrayList<>(8)
                : JSONArray.parseArray(idsStr, String.class);
        moveNodeIds.add(nodeId);
        this.getPageCache().put(OrgTreeEditPlugin.MOVE_NODE_ID, JSONObject.toJSONString(moveNodeIds));
    }

    /**
     * 按名称查找组织并定位到第一个匹配的节点
     */
    @Override
    public void search(SearchEnterEvent event) {
        // Any search source other than LEFT_SEARCH is treated as the right tree's box.
        String treeKey = LEFT_SEARCH.equals(((Control) event.getSource()).getKey()) ? OrgTreeController.LEFT_TREE
                : OrgTreeController.RIGHT_TREE;
        TreeNode found = find(TreeUtils.getCache(this.getPageCache(), treeKey), event.getText());
        if (found == null) {
            this.getView().showTipNotification(String.format("未找到组织[%s]", event.getText()), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        TreeView treeView = this.getControl(treeKey);
        treeView.focusNode(found);
    }

    /**
     * Depth-first, pre-order substring match that starts at the given node. The synthetic root can
     * therefore match first, and an empty search text matches the first node with non-null text.
     */
    private static TreeNode find(TreeNode node, String text) {
        if (node.getText() != null && node.getText().contains(text)) {
            return node;
        }
        // A node with null children is treated as a leaf.
        for (TreeNode child : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            TreeNode found = find(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_GO.equals(key)) {
            this.goClick();
        } else if (BTN_SUBMIT.equals(key)) {
            this.submitClick();
        }
    }

    /**
     * 把左树勾选的组织移到右树勾选的节点下
     */
    public abstract void goClick();

    /**
     * 提交调整后的组织架构
     */
    public abstract void submitClick();
}
