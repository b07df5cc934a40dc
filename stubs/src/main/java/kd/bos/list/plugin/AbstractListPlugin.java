// Stand-in for the host platform's list plug-in base: the list's filter and hyperlink events.
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return ((kd.bos.list.IListView) getView()).getSelectedRows();
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
