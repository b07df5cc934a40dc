// Stand-in for the host platform's distributed lock: an in-process, non-reentrant lock per key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock implements AutoCloseable {

    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();
    private final Semaphore semaphore;
    private boolean held;

    private DLock(String key) {
        this.semaphore = LOCKS.computeIfAbsent(key, k -> new Semaphore(1));
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public boolean tryLock() {
        held = held || semaphore.tryAcquire();
        return held;
    }

    public boolean tryLock(long millis) {
        try {
            held = held || semaphore.tryAcquire(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return held;
    }

    public void unlock() {
        if (held) {
            held = false;
            semaphore.release();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
