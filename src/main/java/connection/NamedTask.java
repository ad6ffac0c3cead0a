/*
 * Runnable that renames the current thread to a name formatted once at construction while execute
 * runs.
 */
package connection;

import okhttp3.internal.Util;

public abstract class NamedTask implements Runnable {
    protected final String threadName;
    public NamedTask(final String format, final Object... args) {
        threadName = Util.format(format, args);
    }
    @Override
    public final void run() {
        final String oldThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName(threadName);
        try {
            execute();
        } finally {
            // Runs in finally, so the earlier name is restored even when execute throws.
            Thread.currentThread().setName(oldThreadName);
        }
    }
    protected abstract void execute();
}
