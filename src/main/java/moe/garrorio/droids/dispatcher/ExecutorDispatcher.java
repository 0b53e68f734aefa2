/*
 * Runs posted Runnables on a ThreadPoolExecutor whose work queue orders them by priority, and
 * wraps each one in a ComparableTask tied to this dispatcher. start() must come before any post;
 * otherwise the post throws IllegalStateException. postDelay holds a task on a Handler looper
 * until its delay ends, and only then hands it to the executor. Tasks posted with a what id are
 * also recorded in a lazily created TaskTracker, which has() reads and finish() clears, so the
 * posting, query and completion paths all share that tracker. This class also serves as the pool's
 * thread factory and rejection handler.
 */
package moe.garrorio.droids.dispatcher;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorDispatcher implements Task.Dispatcher,
        ThreadFactory, RejectedExecutionHandler {

    /**
     * Numbers the pool's threads in creation order starting at 1, so names run "ExecutorDispatcher
     * #1", "#2" and on, and no number is reused.
     */
    private final AtomicInteger mCount = new AtomicInteger(1);
    private final int mCorePoolSize;
    private final int mMaximumPoolSize;
    private final long mKeepAliveTime;
    /**
     * A PriorityBlockingQueue accepts only Comparable elements and throws ClassCastException
     * otherwise, so anything executed on the pool built over it must be comparable; the posts wrap
     * each runnable for this.
     */
    private final PriorityBlockingQueue<Runnable> mWorkQueue;
    /**
     * Set by attach or created lazily by postDelay; it only times delays, while task bodies still
     * run on the pool.
     */
    private Handler mScheduler;
    private ExecutorService mExecutor;
    private TaskTracker mTaskTracker;

    /**
     * construct with specified thread pool size.
     *
     * @param threadPoolSize specified size
     */
    public ExecutorDispatcher(final int threadPoolSize) {
        // For a size of 4, the pool keeps 4 core threads, may grow to 8 and lets idle threads end
        // after 30 seconds.
        mCorePoolSize = threadPoolSize;
        mMaximumPoolSize = threadPoolSize * 2;
        mKeepAliveTime = 30;
        mWorkQueue = new PriorityBlockingQueue<>();
    }

    /**
     * construct with specified pool size, queue capacity .
     *
     * @param threadPoolSize specified size
     * @param capacity specified capacity
     */
    public ExecutorDispatcher(final int threadPoolSize, final int capacity) {
        mCorePoolSize = threadPoolSize;
        mMaximumPoolSize = threadPoolSize * 2;
        mKeepAliveTime = 30;
        // The capacity is only the queue's initial size, because a PriorityBlockingQueue grows
        // without bound.
        mWorkQueue = new PriorityBlockingQueue<>(capacity);
    }

    @Override
    public ExecutorDispatcher attach(final Handler scheduler) {
        // Only the first attach counts; later calls are ignored but still return this for
        // chaining.
        if (mScheduler == null) {
            mScheduler = scheduler;
        }

        return this;
    }

    /**
     * attach an existing {@link ExecutorService}.
     *
     * @param executor ExecutorService
     *
     * @return self
     */
    public ExecutorDispatcher attach(final ExecutorService executor) {
        // An executor attached before start() replaces the built-in pool, so the priority queue,
        // thread factory and rejection handler here go unused; after start() this call has no
        // effect.
        if (mExecutor == null) {
            mExecutor = executor;
        }

        return this;
    }

    /**
     * return the inner {@link ExecutorService}.
     *
     * @return ExecutorService
     */
    public ExecutorService getExecutor() {
        // Null until start() builds the pool or attach supplies one.
        return mExecutor;
    }

    @Override
    public void start() {
        if (mExecutor == null) {
            // Core threads are also allowed to time out, so an idle dispatcher ends all its
            // threads after 30 seconds. A second start() keeps the existing executor, and after
            // shutdown() no new one is built.
            mExecutor = new ThreadPoolExecutor(mCorePoolSize,
                    mMaximumPoolSize,
                    mKeepAliveTime, TimeUnit.SECONDS,
                    mWorkQueue,
                    this, this);
            ((ThreadPoolExecutor) mExecutor).allowCoreThreadTimeOut(true);
        }
    }

    @Override
    public boolean isRunning() {
        // False before start() and after shutdown(), even while queued tasks are still draining.
        return mExecutor != null && !mExecutor.isShutdown();
    }

    @Override
    public void post(final Runnable runnable) {
        if (mExecutor == null) {
            throw new IllegalStateException("pls call #start to initialize.");
        }

        mExecutor.execute(ComparableTask.obtain(this, runnable));
    }

    @Override
    public void post(final int what, final Runnable runnable) {
        if (mExecutor == null) {
            throw new IllegalStateException("pls call #start to initialize.");
        }

        if (mTaskTracker == null) {
            mTaskTracker = new TaskTracker();
        }

        // The id is recorded before the task is queued, so has(what) is already true by the time
        // any worker can run the task.
        mTaskTracker.put(what, runnable);

        post(runnable);
    }

    @Override
    public void postDelay(final Runnable runnable, final long millis) {
        if (mExecutor == null) {
            throw new IllegalStateException("pls call #start to initialize.");
        }

        // Without an attached handler, a dedicated scheduler thread is started once and reused by
        // every later delayed post.
        if (mScheduler == null) {
            HandlerThread thread = new HandlerThread("thread-executor-scheduler");
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();

            mScheduler = new Handler(thread.getLooper());
        }

        long delay = millis;

        // A negative delay such as -50 ms is clamped to 0, which posts at once.
        if (delay < 0) {
            delay = 0;
        }

        mScheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Wrapping and hand-off happen on the scheduler's thread when the delay ends; if
                // the executor has shut down by then, the task goes to rejectedExecution.
                mExecutor.execute(ComparableTask.obtain(ExecutorDispatcher.this, runnable));
            }
        }, delay);
    }

    @Override
    public void postDelay(final int what, final Runnable runnable, final long millis) {
        if (mExecutor == null) {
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
        // Only wrapped tasks carry the runnable the tracker is keyed by; anything else is ignored,
        // and so is every call on a dispatcher that never tracked an id.
        if (mTaskTracker == null || !(runnable instanceof ComparableTask)) {
            return;
        }

        ComparableTask wrapper = (ComparableTask) runnable;

        mTaskTracker.remove(wrapper.mRunnable);
    }

    /**
     * ExecutorService will be shutdown after this method invoked.
     */
    @Override
    public void shutdown() {
        if (mExecutor != null) {
            // Queued tasks still run, new ones are refused, and running tasks are not interrupted.
            mExecutor.shutdown();
        }
    }

    @Override
    public Thread newThread(final Runnable r) {
        Thread thread = new Thread(r, "ExecutorDispatcher #" + mCount.getAndIncrement());
        thread.setPriority(Thread.NORM_PRIORITY);

        return thread;
    }

    @Override
    public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
        // After shutdown the task is dropped, and its ids with it, so has() turns false. Otherwise
        // the head of the queue (the least task in priority order) is discarded to make room and
        // the task is retried.
        if (!executor.isShutdown()) {
            executor.getQueue().poll();
            executor.execute(r);
        } else {
            finish(r);
        }
    }
}
