/*
 * Builds a single-worker pool whose threads are named and given a priority, plus two ways to run a
 * Callable: one hands the result to a main-thread callback, the other blocks the caller up to a
 * timeout. Failures become null results or rethrown exceptions.
 */
package font;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import androidx.core.util.Consumer;

class ExecutorUtils {

    /**
     * Zero core threads, a maximum of one and an unbounded queue mean at most one worker runs and
     * other tasks wait in order; the worker exits after keepaliveInMillis idle, which must be
     * above zero with allowCoreThreadTimeOut.
     */
    static ThreadPoolExecutor createExecutor(String name, int priority, int keepaliveInMillis) {
        ThreadFactory priorityThreadFactory = new PriorityThreadFactory(name, priority);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                0 /* corePoolSize */, 1 /* maximumPoolSize */,
                keepaliveInMillis, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(),
                priorityThreadFactory);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static class PriorityThreadFactory implements ThreadFactory {

        private String name;
        private int priority;

        PriorityThreadFactory(String name, int priority) {
            this.name = name;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, name) {
                @Override
                public void run() {
                    // Set inside run because setThreadPriority acts on the calling thread, here
                    // the new one.
                    android.os.Process.setThreadPriority(priority);
                    super.run();
                }
            };
        }
    }


    static <T> void executeCallable(Executor executor, Callable<T> callable,
                                    Consumer<T> ResultCallback) {
        // Bound to the main looper, so the callback runs on the main thread whichever thread calls
        // this.
        Handler handler = new Handler(android.os.Looper.getMainLooper());
        executor.execute(new CallbackRunnable<>(handler, callable, ResultCallback));
    }

    private static class CallbackRunnable<T> implements Runnable {
        private Callable<T> callable;
        private Consumer<T> callback;
        private Handler handler;

        CallbackRunnable(Handler handler, Callable<T> callable,
                         Consumer<T> callback) {
            this.callable = callable;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {
            T result;
            // Any exception from the callable is swallowed and reaches the callback as a null
            // result.
            try {
                result = callable.call();
            } catch (Exception e) {
                result = null;
            }
            final Consumer<T> cb = callback;
            final T value = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cb.accept(value);
                }
            });
        }
    }

    static <T> T awaitCall(ExecutorService executor, Callable<T> callable, int timeoutInMillis)
            throws InterruptedException {
        // On timeout the submitted task is not cancelled and keeps running.
        Future<T> future = executor.submit(callable);
        try {
            return future.get(timeoutInMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // Callable failures surface unchecked, and a timeout becomes InterruptedException with
            // message timeout, so waiting cases share one exception type.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw e;
        } catch (TimeoutException e) {
            throw new InterruptedException("timeout");
        }
    }

}
