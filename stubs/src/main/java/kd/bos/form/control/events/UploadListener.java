// Stand-in for the host platform's upload listener of a button.
package kd.bos.form.control.events;

public interface UploadListener {

    default void beforeUpload(BeforeUploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }
}
