// Stand-in for the host platform's transactions over the in-memory store.
package kd.bos.db.tx;

import stub.host.Store;

public class TX {

    private static final ThreadLocal<TXHandle> OUTER = new ThreadLocal<>();

    public static TXHandle required() {
        TXHandle handle = new TXHandle(OUTER.get() == null ? Store.snapshot() : null);
        if (OUTER.get() == null) {
            OUTER.set(handle);
        }
        return handle;
    }

    static void end(TXHandle handle, boolean rollback, Object snapshot) {
        if (OUTER.get() == handle) {
            OUTER.remove();
            if (rollback) {
                Store.restore(snapshot);
            }
        } else if (rollback) {
            OUTER.get().markRollback();
        }
    }
}
