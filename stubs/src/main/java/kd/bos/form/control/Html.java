// Stand-in for the host platform's html control: keeps the content set on it.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
    }

    public String getConent() {
        return content;
    }
}
