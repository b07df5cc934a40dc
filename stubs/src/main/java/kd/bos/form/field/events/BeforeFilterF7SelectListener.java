// Stand-in for the host platform's listener to F7 selections inside a filter grid.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
