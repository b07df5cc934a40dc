// Stand-in for the host platform's button control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

public class Button extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The listeners the host driver raises an upload on (stand-in's reading). */
    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
