// Stand-in for the host platform's tree node check event: a node checked or unchecked.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {
    private final boolean checked;

    public TreeNodeCheckEvent(Object source, Object nodeId, boolean checked) {
        super(source, nodeId);
        this.checked = checked;
    }

    public Boolean getChecked() {
        return checked;
    }
}
