/*
 * Maps ids to posted runnables under the object's lock. put replaces an earlier runnable under the
 * same id, has looks up by key or by value, and remove clears every id that maps to a finished
 * runnable.
 */
package moe.garrorio.droids.dispatcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Remembers which runnable was posted under which id, until it has run. Safe to use from the
 * posting thread and the worker threads.
 */
class TaskTracker {

    private final Map<Integer, Runnable> mTasks = new HashMap<>();

    public synchronized void put(final int what, final Runnable runnable) {
        mTasks.put(what, runnable);
    }

    public synchronized boolean has(final int what) {
        return mTasks.containsKey(what);
    }

    public synchronized boolean has(final Runnable runnable) {
        return mTasks.containsValue(runnable);
    }

    /**
     * drop every id the runnable was posted under.
     *
     * @param runnable the task that has run
     */
    public synchronized void remove(final Runnable runnable) {
        // Removing through the values view deletes the map entries themselves. The singleton set
        // removes every match, so a task posted under both 7 and 8 clears both ids.
        mTasks.values().removeAll(Collections.singleton(runnable));
    }
}
