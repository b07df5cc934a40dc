// Stand-in for the host platform's tree node drag event: a node dropped under a new parent.
package kd.bos.form.control.events;

public class TreeNodeDragEvent extends TreeNodeEvent {
    private final String targetParentId;

    public TreeNodeDragEvent(Object source, Object nodeId, String targetParentId) {
        super(source, nodeId);
        this.targetParentId = targetParentId;
    }

    public String getTargetParentId() {
        return targetParentId;
    }
}
