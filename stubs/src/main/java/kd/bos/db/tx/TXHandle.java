// Stand-in for the host platform's transaction handle: a rollback mark restores the store as it was
// when the outermost transaction began. The stand-in is single-writer: that restore also undoes
// whatever another thread wrote to the store meanwhile.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final Object snapshot;
    private boolean rollback;

    TXHandle(Object snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.end(this, rollback, snapshot);
    }
}
