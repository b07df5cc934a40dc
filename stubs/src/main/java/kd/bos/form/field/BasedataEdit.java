// Stand-in for the host platform's reference (F7) field: the listeners of the F7 selection, which
// the host driver's f7 raises.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeListeners;
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterListeners;
    }
}
