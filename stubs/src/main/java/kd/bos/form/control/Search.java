// Stand-in for the host platform's search box control: keeps its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> searchEnterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        searchEnterListeners.add(listener);
    }

    public List<SearchEnterListener> getEnterListeners() {
        return searchEnterListeners;
    }
}
