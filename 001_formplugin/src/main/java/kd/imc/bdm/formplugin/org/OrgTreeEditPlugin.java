/*
 * Lets the user move organization nodes under a new parent and save the result. Two tree views, a
 * left one and a right one, are loaded with OrgTreeController, and a snapshot of the loaded tree
 * is cached once as the source. goClick moves the nodes selected on the left under the single
 * checked right node, in both views and both cached trees, and records the moved ids. reset puts
 * the snapshot back into both trees. submitClick compares the right tree with the snapshot and
 * either closes the form or asks for confirmation, and a confirmed answer is passed to
 * OrgTreeController.submitClick.
 */
package kd.imc.bdm.formplugin.org;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.TreeUtils;

/**
 * 描述: 编辑组织架构
 */
public class OrgTreeEditPlugin extends OrgImportPlugin {
    private static final String LEFT_TREE = "left_tree";
    private static final String RIGHT_TREE = "right_tree";
    public static final String MOVE_RIGHT_TREE = "move_right_tree";
    private static final String BTN_RESET = "btn_reset";
    /**
     * Passed as the depth argument to getTreeNode when goClick looks up the checked node in each
     * cached tree.
     */
    public static final int MAX_LEVEL = 20;
    public static final String CONFIRM_MSG = "调整后，历史发票数据、开票项共享将按照新组织结构进行查看、统计、数据使用，是否确认调整？";
    /**
     * 当前页面确认回调事件的唯一标识
     */
    public static final String CALL_BACK_ID = "org_tree_save";
    /**
     * Page cache key for the tree as loaded. submitClick compares against it and reset restores
     * it.
     */
    public static final String SOURCE_NODE = "SOURCE_NODE";
    /**
     * Page cache key holding a JSON array of the ids moved by goClick. reset reads it to drop the
     * per-node MOVE_RIGHT_TREE entries.
     */
    public static final String MOVE_NODE_ID = "move_node_id";
    /**
     * Returned to the parent view when submitting finds no difference from the snapshot.
     */
    public static final String NOT_CHANGE = "not_change";

    /**
     * Depth-first walk that adds every descendant of treeNode to the set, but not treeNode itself.
     * A node with no children adds nothing. Recursion depth equals the subtree depth.
     */
    public static void findChildren(Set<TreeNode> childrenNode, TreeNode treeNode) {
        List<TreeNode> children = treeNode.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (TreeNode child : children) {
            childrenNode.add(child);
            findChildren(childrenNode, child);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        OrgTreeController.initTree(this, LEFT_TREE);
        OrgTreeController.initTree(this, RIGHT_TREE);
        // The snapshot is read only after both trees are initialized, so it holds the tree exactly
        // as loaded.
        TreeNode sourceTreeNode = TreeUtils.getCache(this.getPageCache(), LEFT_TREE);
        TreeUtils.putCache(getPageCache(), SOURCE_NODE, sourceTreeNode);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btn_reset must be registered here, or click never receives its key.
        this.addClickListeners(new String[]{BTN_RESET});
    }


    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        super.treeNodeCheck(event);
    }

    @Override
    public void treeNodeDragged(TreeNodeDragEvent event) {
        super.treeNodeDragged(event);
    }

    @Override
    public void search(SearchEnterEvent event) {
        super.search(event);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        //重置
        if (BTN_RESET.equals(key)) {
            // The permission check runs before either tree is touched.
            PermissionHelper.checkPermission(this, ImcPermItemEnum.BDM_IMPORT_ORG);
            this.reset();
        }
    }

    private void reset() {
        TreeView rightTreeView = this.getView().getControl(RIGHT_TREE);
        // Checks are cleared from the root of both views before the snapshot is pushed back into
        // them.
        rightTreeView.uncheckNode(OrgTreeController.ROOT_ID);
        TreeView leftTreeView = this.getView().getControl(LEFT_TREE);
        leftTreeView.uncheckNode(OrgTreeController.ROOT_ID);
        TreeNode sourceNode = TreeUtils.getCache(this.getPageCache(), SOURCE_NODE);
        rightTreeView.updateNode(sourceNode);
        leftTreeView.updateNode(sourceNode);
        // Both caches get the same snapshot, so a submit right after a reset serializes equal to
        // SOURCE_NODE and reports no change.
        TreeUtils.putCache(getPageCache(), RIGHT_TREE, sourceNode);
        TreeUtils.putCache(getPageCache(), LEFT_TREE, sourceNode);

        //已移动的节点
        String idsStr = this.getPageCache().get(MOVE_NODE_ID);
        if (StringUtils.isNotBlank(idsStr)) {
            List<String> moveNodeIds = JSONArray.parseArray(idsStr, String.class);
            for (String nodeId : moveNodeIds) {
                // Each per-node entry is keyed by the prefix plus the id, so id "123" removes
                // "move_right_tree123".
                TreeUtils.removeCache(getPageCache(), MOVE_RIGHT_TREE.concat(nodeId));
            }
        }
    }

    @Override
    public void submitClick() {
        TreeNode rightTreeNode = TreeUtils.getCache(this.getPageCache(), RIGHT_TREE);
        TreeNode sourceTreeNode = TreeUtils.getCache(this.getPageCache(), SOURCE_NODE);
        // Change detection compares the JSON of the two trees, so any difference in the serialized
        // output counts as a change, including the order of children.
        if (SerializationUtils.toJsonString(sourceTreeNode).equals(SerializationUtils.toJsonString(rightTreeNode))) {
            this.getView().showTipNotification("组织架构没有变更", CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            // The parent receives NOT_CHANGE before the view closes, so it can tell that nothing
            // was saved.
            this.getView().returnDataToParent(NOT_CHANGE);
            this.getView().close();
            return;
        }

        // CALL_BACK_ID routes the Yes/No result of this dialog to confirmCallBack.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALL_BACK_ID, this);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
        btnNameMaps.put(MessageBoxResult.No.getValue(), "取消");
        this.getView().showConfirm(CONFIRM_MSG, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    @Override
    public void goClick() {
        TreeView rightTreeView = this.getView().getControl(RIGHT_TREE);
        TreeView leftTreeView = this.getView().getControl(LEFT_TREE);
        List<String> checkedNodeIds = rightTreeView.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            this.getView().showTipNotification("请选择中一个右节点添加", CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        // The left selection is fetched for the first checked node before the single-selection
        // check, so this call also runs when the move is then refused.
        List<TreeNode> leftSelectNode = OrgTreeController.getLeftSelectNode(this, checkedNodeIds.get(0));
        if (!CollectionUtils.isEmpty(checkedNodeIds) && checkedNodeIds.size() > 1) {
            this.getView().showTipNotification("只能选中一个右节点添加", CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        //右树结构
        TreeNode rightRoot = TreeUtils.getCache(this.getPageCache(), RIGHT_TREE);
        // The same checked id is looked up in both cached trees, because both trees carry the same
        // node ids. This focus node is the new parent.
        TreeNode focusNode = rightRoot.getTreeNode(checkedNodeIds.get(0), MAX_LEVEL);
        //左树结构,计算灰化用
        TreeNode leftRoot = TreeUtils.getCache(this.getPageCache(), LEFT_TREE);
        TreeNode leftFocusNode = leftRoot.getTreeNode(checkedNodeIds.get(0), MAX_LEVEL);
        // Ids from earlier moves are loaded first, so this move appends to the list rather than
        // replacing it.
        String idsStr = this.getPageCache().get(MOVE_NODE_ID);

        List<String> moveNodeIds;
        if (StringUtils.isBlank(idsStr)) {
            moveNodeIds = new ArrayList<>(8);
        } else {
            moveNodeIds = JSONArray.parseArray(idsStr, String.class);
        }
        for (TreeNode treeNode : leftSelectNode) {
            // Gray nodes are skipped here, so they are neither removed from the trees nor recorded
            // as moved, and they are dropped from the selection after this loop.
            if ("gray".equals(treeNode.getColor())) {
                continue;
            }
            // Throwing aborts the move before the caches are written. The views are first put back
            // to the cached trees, so nodes deleted there in earlier iterations are shown again.
            if (treeNode.getText().equals(focusNode.getText())) {
                rightTreeView.updateNode(TreeUtils.getCache(this.getPageCache(), RIGHT_TREE));
                leftTreeView.updateNode(TreeUtils.getCache(this.getPageCache(), LEFT_TREE));
                throw new KDBizException("相同位置不能操作");
            }
            //删除原来的父级
            rightRoot.deleteChildNode(treeNode.getId());
            rightTreeView.deleteNode(treeNode.getId());

            leftRoot.deleteChildNode(treeNode.getId());
            leftTreeView.deleteNode(treeNode.getId());

            //保存移动节点
            moveNodeIds.add(treeNode.getId());
        }
        // Gray nodes are dropped so that only the nodes removed above are re-added.
        leftSelectNode.removeIf(treeNode -> "gray".equals(treeNode.getColor()));

        // If every selected node was gray, nothing is added and no cache is written.
        if (!CollectionUtils.isEmpty(leftSelectNode)) {
            rightTreeView.addNodes(leftSelectNode);
            // The same node list is attached under the focus node in both trees, so the left and
            // right caches stay structurally equal.
            focusNode.addChildren(leftSelectNode);

            leftTreeView.addNodes(leftSelectNode);
            leftFocusNode.addChildren(leftSelectNode);

            TreeUtils.putCache(getPageCache(), RIGHT_TREE, rightRoot);
            TreeUtils.putCache(getPageCache(), LEFT_TREE, leftRoot);

            // Saved as a JSON array of ids, for example ["a","b"], which reset parses back.
            this.getPageCache().put(MOVE_NODE_ID, JSONObject.toJSONString(moveNodeIds));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only Yes continues. Permission is checked again at this point, and any other answer
        // leaves the trees and caches unchanged.
        if (event.getResult() == MessageBoxResult.Yes) {
            PermissionHelper.checkPermission(this, ImcPermItemEnum.BDM_IMPORT_ORG);
            OrgTreeController.submitClick(this);
        }
    }

}
