/*
 * Declares a runnable that carries a priority, and the dispatcher that runs such tasks. A caller
 * may attach a scheduler Handler for delays, then starts the dispatcher and posts tasks with or
 * without an int id. has() tells whether an id or a runnable is still pending, and shutdown ends
 * it. Each wrapped ComparableTask calls finish after its run, so the tracked ids can be dropped.
 */
package moe.garrorio.droids.dispatcher;

import android.os.Handler;

/**
 * A task that carries a priority. Dispatchers take queued tasks with a higher priority first.
 */
public interface Task extends Runnable {

    /**
     * return the priority of this task, higher runs first.
     *
     * @return priority
     */
    int getPriority();

    /**
     * Runs posted tasks on its own threads, in {@link ComparableTask} order.
     */
    interface Dispatcher {

        /**
         * attach the {@link Handler} that schedules delayed posts.
         *
         * @param scheduler Handler
         *
         * @return self
         */
        Dispatcher attach(Handler scheduler);

        void start();

        boolean isRunning();

        void post(Runnable runnable);

        /**
         * post a task under an id, so {@link #has(int)} tells whether it still waits.
         *
         * @param what id
         * @param runnable task
         */
        void post(int what, Runnable runnable);

        void postDelay(Runnable runnable, long millis);

        void postDelay(int what, Runnable runnable, long millis);

        boolean has(int what);

        boolean has(Runnable runnable);

        /**
         * called by a {@link ComparableTask} once the task it wraps has run.
         *
         * @param runnable the ComparableTask
         */
        void finish(Runnable runnable);

        void shutdown();
    }
}
