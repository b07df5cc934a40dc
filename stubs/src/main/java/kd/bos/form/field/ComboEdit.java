// Stand-in for the host platform's combo field: keeps the items set on it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** The combo property of the form's entity that this field edits. */
    public kd.bos.entity.property.ComboProp getProperty() {
        stub.host.EntityType.Prop prop = view.getModel().getDataEntity().getDataEntityType().getSchema().prop(key);
        return new kd.bos.entity.property.ComboProp(key, prop.items);
    }
}
