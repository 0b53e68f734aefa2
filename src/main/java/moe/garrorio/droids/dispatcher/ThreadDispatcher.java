/*
 * Runs posted Runnables on a fixed set of worker threads that all take from one shared priority
 * queue, so the highest-priority waiting task goes to whichever worker is free. Posts wrap each
 * runnable in a ComparableTask and offer it to the queue, and delayed posts wait on a Handler
 * looper first. Ids given with a post are kept in a lazily created TaskTracker for has() and
 * cleared through finish(). start() must come before posting; shutdown() stops the workers but
 * keeps the queue, and a later start() spawns fresh workers that pick up what is left.
 */
package moe.garrorio.droids.dispatcher;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadDispatcher implements Task.Dispatcher {

    /**
     * Shared by every worker this dispatcher creates: with a size of 2, the first start names
     * threads #1 and #2, and a start after shutdown names them #3 and #4.
     */
    private final AtomicInteger mCount = new AtomicInteger(1);
    private final int mDispatcherSize;
    /**
     * Outlives shutdown(), so tasks left here are run by the workers of the next start(); like any
     * PriorityBlockingQueue it accepts only Comparable elements.
     */
    private final PriorityBlockingQueue<Runnable> mWorkQueue;
    private Handler mScheduler;
    private DispatcherThread[] mDispatchers;
    private TaskTracker mTaskTracker;

    /**
     * construct with dispatcher size.
     *
     * @param threadPoolSize pool size
     */
    public ThreadDispatcher(final int threadPoolSize) {
        mDispatcherSize = threadPoolSize;
        mWorkQueue = new PriorityBlockingQueue<>();
    }

    /**
     * construct with dispatcher size and queue size.
     *
     * @param threadPoolSize pool size
     * @param capacity queue capacity
     */
    public ThreadDispatcher(final int threadPoolSize, final int capacity) {
        mDispatcherSize = threadPoolSize;
        mWorkQueue = new PriorityBlockingQueue<>(capacity);
    }

    @Override
    public ThreadDispatcher attach(final Handler scheduler) {
        if (mScheduler == null) {
            mScheduler = scheduler;
        }

        return this;
    }

    @Override
    public void start() {
        // A size of 0 gives an empty array, so each start() rebuilds it, isRunning() stays false,
        // and posts are queued with no thread to take them; a negative size throws
        // NegativeArraySizeException.
        if (mDispatchers == null|| mDispatchers.length == 0) {
            mDispatchers = new DispatcherThread[mDispatcherSize];

            for (int i = 0; i < mDispatchers.length; i++) {
                mDispatchers[i] = new DispatcherThread();
                mDispatchers[i].start();
            }
        }
    }

    @Override
    public boolean isRunning() {
        return mDispatchers != null &&
                mDispatchers.length > 0;
    }

    @Override
    public void post(final Runnable runnable) {
        if (mDispatchers == null) {
            throw new IllegalStateException("pls call #start to initialize.");
        }

        // Offering to this unbounded queue never blocks, and an idle worker blocked in take()
        // picks the task up.
        mWorkQueue.offer(ComparableTask.obtain(this, runnable));
    }

    @Override
    public void post(final int what, final Runnable runnable) {
        if (mDispatchers == null) {
            throw new IllegalStateException("pls call #start to initialize.");
        }

        if (mTaskTracker == null) {
            mTaskTracker = new TaskTracker();
        }

        // Recorded before queuing, so has(what) is true before any worker can take the task.
        mTaskTracker.put(what, runnable);

        post(runnable);
    }

    @Override
    public void postDelay(final Runnable runnable, final long millis) {
        if (mDispatchers == null) {
            throw new IllegalStateException("pls call #start to initialize.");
        }

        if (mScheduler == null) {
            HandlerThread thread = new HandlerThread("thread-executor-scheduler");
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();

            mScheduler = new Handler(thread.getLooper());
        }

        long delay = millis;

        if (delay < 0) {
            delay = 0;
        }

        // Wrapping and queuing happen on the scheduler thread when the delay ends, so a delayed
        // task still queues after shutdown() and waits for a later start().
        mScheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWorkQueue.offer(ComparableTask.obtain(ThreadDispatcher.this, runnable));
            }
        }, delay);
    }

    @Override
    public void postDelay(final int what, final Runnable runnable, final long millis) {
        if (mDispatchers == null) {
            throw new IllegalStateException("pls call #start to initialize.");
        }

        if (mTaskTracker == null) {
            mTaskTracker = new TaskTracker();
        }

        mTaskTracker.put(what, runnable);

        postDelay(runnable, millis);
    }

    @Override
    public boolean has(final int what) {
        if (mTaskTracker == null) {
            return false;
        }

        return mTaskTracker.has(what);
    }

    @Override
    public boolean has(final Runnable runnable) {
        if (mTaskTracker == null) {
            return false;
        }

        return mTaskTracker.has(runnable);
    }

    @Override
    public void finish(final Runnable runnable) {
        if (mTaskTracker == null || !(runnable instanceof ComparableTask)) {
            return;
        }

        ComparableTask wrapper = (ComparableTask) runnable;

        mTaskTracker.remove(wrapper.mRunnable);
    }

    @Override
    public void shutdown() {
        // After this, every post throws IllegalStateException until start() runs again.
        if (mDispatchers != null) {
            for (int i = 0 ; i < mDispatchers.length; i++) {
                // quit() only signals, so a worker finishes the task it is running before it
                // exits, and this method does not wait for it.
                mDispatchers[i].quit();
                mDispatchers[i] = null;
            }

            mDispatchers = null;
        }
    }

    private class DispatcherThread extends Thread {
        /**
         * Volatile so the flag that quit() sets from another thread is seen by this worker's loop.
         */
        private volatile boolean mQuit;

        public DispatcherThread() {
            setName("ThreadDispatcher #" + mCount.getAndIncrement());
        }

        @Override
        public void run() {
            // Applies to the calling thread, which is this worker because run() executes on it.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            while (true) {
                try {
                    // Blocks until a task arrives.
                    Runnable runnable = mWorkQueue.take();
                    // Errors other than RuntimeException are not caught and end this worker.
                    runnable.run();
                } catch (InterruptedException e) {
                    // quit() interrupted a blocking take(); the flag is already cleared
                    break;
                } catch (RuntimeException e) {
                    // A task that throws is reported as uncaught, and this thread goes on.
                    getUncaughtExceptionHandler().uncaughtException(this, e);
                }

                // A quit() that arrives while a task runs is caught here, even if the task
                // cleared the interrupt flag.
                if (mQuit || isInterrupted()) {
                    break;
                }
            }
        }

        public void quit() {
            mQuit = true;
            interrupt();
        }
    }
}
