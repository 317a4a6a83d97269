// Stand-in for the host platform: unique, increasing ids.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {
    private static final IDService INSTANCE = new IDService();
    private final AtomicLong last = new AtomicLong(System.currentTimeMillis() << 20);

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return last.incrementAndGet();
    }
}
