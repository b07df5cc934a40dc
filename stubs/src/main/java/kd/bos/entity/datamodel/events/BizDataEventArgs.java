// Stand-in for the host platform's create-data event.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {

    public BizDataEventArgs(Object source) {
        super(source);
    }
}
