/*
 * Wraps a runnable so a priority queue can order it and so the owning dispatcher hears when it
 * ends. The constructor reads the Task priority once and takes a number from a sequence that every
 * dispatcher shares. compareTo sorts by descending priority, then by ascending sequence, and run()
 * always calls the dispatcher's finish afterwards.
 */
package moe.garrorio.droids.dispatcher;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Wraps one runnable for one dispatcher. The higher {@link Task} priority comes first (a runnable
 * that is not a Task counts as 0), and equal priorities in the order they were obtained.
 */
class ComparableTask implements Runnable, Comparable<ComparableTask> {

    private static final AtomicLong sSequence = new AtomicLong();
    final Runnable mRunnable;
    private final Task.Dispatcher mDispatcher;
    private final int mPriority;
    private final long mSequence;

    private ComparableTask(final Task.Dispatcher dispatcher, final Runnable runnable) {
        mDispatcher = dispatcher;
        mRunnable = runnable;
        // The priority is read only once, here, so a later change in what getPriority returns does
        // not move a task that is already queued.
        mPriority = runnable instanceof Task ? ((Task) runnable).getPriority() : 0;
        mSequence = sSequence.getAndIncrement();
    }

    /**
     * wrap a runnable for a dispatcher.
     *
     * @param dispatcher the dispatcher that runs it
     * @param runnable the task
     *
     * @return a new ComparableTask
     */
    static ComparableTask obtain(final Task.Dispatcher dispatcher, final Runnable runnable) {
        return new ComparableTask(dispatcher, runnable);
    }

    @Override
    public void run() {
        try {
            mRunnable.run();
        } finally {
            // Lets the dispatcher drop the ids of the task, so has() turns false, even if it threw.
            mDispatcher.finish(this);
        }
    }

    @Override
    public int compareTo(final ComparableTask other) {
        if (mPriority != other.mPriority) {
            // The arguments are swapped so that the higher priority sorts first. For example, 10
            // against 1 gives a negative result, so 10 leaves first.
            return Integer.compare(other.mPriority, mPriority);
        }

        // For equal priorities the lower sequence, the one obtained earlier, comes first. This
        // keeps ties in FIFO order.
        return Long.compare(mSequence, other.mSequence);
    }
}
