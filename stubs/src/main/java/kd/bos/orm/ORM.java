// Stand-in for the host platform's ORM entry point.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(dataSet.rows());
        return result;
    }
}
