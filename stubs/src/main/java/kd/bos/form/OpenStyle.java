// Stand-in for the host platform's open style of a form.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Modal;
    private String targetKey;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public ShowType getShowType() {
        return showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
