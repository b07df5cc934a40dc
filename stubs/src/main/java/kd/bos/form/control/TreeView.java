// Stand-in for the host platform's tree view control: keeps the nodes shown, the checked nodes,
// the focused node and its listeners.
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeDragListener;

public class TreeView extends Control {
    private TreeNode root;
    private final Set<String> checked = new LinkedHashSet<>();
    private String focusNodeId;
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeDragListener> dragListeners = new ArrayList<>();

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeDragListener(TreeNodeDragListener listener) {
        dragListeners.add(listener);
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return checkListeners;
    }

    public List<TreeNodeDragListener> getTreeNodeDragListeners() {
        return dragListeners;
    }

    /**
     * Shows a node (with its children): the first node shown is the root, a later one goes under its
     * parent, and one whose parent is not shown is left out.
     */
    public void addNode(TreeNode node) {
        TreeNode copy = JSON.parseObject(JSON.toJSONString(node), TreeNode.class);
        if (root == null) {
            root = copy;
            return;
        }
        TreeNode parent = root.getTreeNode(node.getParentid(), Integer.MAX_VALUE);
        if (parent != null) {
            parent.addChild(copy);
        }
    }

    public void addNodes(List<TreeNode> nodes) {
        nodes.forEach(this::addNode);
    }

    /** Replaces the shown node of the same id (and its children). */
    public void updateNode(TreeNode node) {
        if (root == null || node.getId().equals(root.getId())) {
            root = JSON.parseObject(JSON.toJSONString(node), TreeNode.class);
            return;
        }
        TreeNode old = root.getTreeNode(node.getId(), Integer.MAX_VALUE);
        if (old != null) {
            TreeNode parent = root.getTreeNode(old.getParentid(), Integer.MAX_VALUE);
            List<TreeNode> siblings = parent.getChildren();
            siblings.set(siblings.indexOf(old), JSON.parseObject(JSON.toJSONString(node), TreeNode.class));
        }
    }

    /** Removes the shown node; it and the nodes under it are no longer checked. */
    public void deleteNode(String nodeId) {
        uncheckNode(nodeId);
        if (root != null && nodeId.equals(root.getId())) {
            root = null;
        } else if (root != null) {
            root.deleteChildNode(nodeId);
        }
    }

    public void checkNodes(List<String> nodeIds) {
        checked.addAll(nodeIds);
    }

    /** Unchecks the node and every node under it. */
    public void uncheckNode(String nodeId) {
        checked.remove(nodeId);
        TreeNode node = root == null ? null : root.getTreeNode(nodeId, Integer.MAX_VALUE);
        if (node != null && node.getChildren() != null) {
            node.getChildren().forEach(c -> uncheckNode(c.getId()));
        }
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node.getId();
    }

    public TreeState getTreeState() {
        return new TreeState(new ArrayList<>(checked), focusNodeId);
    }

    /** The nodes shown (stand-in's reading). */
    public TreeNode getRoot() {
        return root;
    }

    /** What the user has checked and focused in the tree. */
    public static class TreeState {
        private final List<String> checkedNodeIds;
        private final String focusNodeId;

        public TreeState(List<String> checkedNodeIds, String focusNodeId) {
            this.checkedNodeIds = checkedNodeIds;
            this.focusNodeId = focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
