// Stand-in for the host platform's database service helper: global ids from the store's counter.
package kd.bos.servicehelper;

import stub.host.Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.newId();
    }
}
