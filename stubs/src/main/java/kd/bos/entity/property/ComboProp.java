// Stand-in for the host platform's combo property: its name and items (value -> caption) from the schema.
package kd.bos.entity.property;

import java.util.Map;

public class ComboProp implements IDataEntityProperty {
    private final String name;
    private final Map<String, String> items;

    public ComboProp(String name, Map<String, String> items) {
        this.name = name;
        this.items = items;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The caption of the item with this value, or null. */
    public String getItemByName(String value) {
        return items.get(value);
    }
}
