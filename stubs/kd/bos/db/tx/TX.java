// Stand-in for the host platform: a transaction on the current thread, which tells its listeners how it ended.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TX {
    private static final ThreadLocal<List<CommitListener>> LISTENERS = new ThreadLocal<>();

    public static void begin() {
        LISTENERS.set(new ArrayList<>());
    }

    public static boolean inTX() {
        return LISTENERS.get() != null;
    }

    public static void addCommitListener(CommitListener listener) {
        LISTENERS.get().add(listener);
    }

    public static void commit() {
        end(false);
    }

    public static void rollback() {
        end(true);
    }

    private static void end(boolean rollbacked) {
        List<CommitListener> listeners = LISTENERS.get();
        LISTENERS.remove();
        listeners.forEach(listener -> listener.onEnded(rollbacked));
    }
}
