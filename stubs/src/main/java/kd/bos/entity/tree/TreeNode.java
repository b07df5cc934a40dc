// Stand-in for the host platform's tree node: id, parent id, text, colour and child nodes.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private String color;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /** Adds a child under this node; its parent id becomes this node's id. */
    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        child.setParentid(id);
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        nodes.forEach(this::addChild);
    }

    /** This node or a descendant with the id, searched at most level levels deep; null if none. */
    public TreeNode getTreeNode(String nodeId, int level) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children == null || level <= 0) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, level - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Removes the descendant with the id from wherever it sits under this node. */
    public void deleteChildNode(String nodeId) {
        if (children == null) {
            return;
        }
        if (!children.removeIf(c -> nodeId.equals(c.getId()))) {
            children.forEach(c -> c.deleteChildNode(nodeId));
        }
    }
}
