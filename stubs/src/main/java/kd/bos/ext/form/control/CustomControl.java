// Stand-in for the host platform's custom control: keeps the data the plug-ins send to it.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    /** The data last sent to the control (stand-in's reading). */
    public Object getData() {
        return data;
    }
}
